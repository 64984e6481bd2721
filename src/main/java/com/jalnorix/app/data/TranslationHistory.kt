/*
 * Room row in translation_history for one past translation. Omitted fields default to source
 * "auto", target "zh-CN", engine "google", the current time and non-favorite.
 */
package com.jalnorix.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "translation_history")
data class TranslationHistory(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sourceText: String,
    val translatedText: String,
    val sourceLang: String = "auto",
    val targetLang: String = "zh-CN",
    val engine: String = "google",
    val timestamp: Long = System.currentTimeMillis(),
    val isFavorite: Boolean = false
)
