/*
 * Room row in the translations table holding one cached translation, with its source text and
 * hash, engine id, target language, and creation and last-access times.
 */
package com.jalnorix.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "translations")
data class TranslationCacheEntry(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sourceHash: String,
    val sourceText: String,
    val translatedText: String,
    val engineId: String,
    val targetLang: String,
    val createdAt: Long = System.currentTimeMillis(),
    val lastAccessedAt: Long = System.currentTimeMillis()
)
