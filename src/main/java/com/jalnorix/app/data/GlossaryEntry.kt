/*
 * Room table row that maps a source term to its target term, with languages defaulting to auto and
 * zh-CN.
 */
package com.jalnorix.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "glossary")
data class GlossaryEntry(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sourceText: String,           // 原文术语
    val targetText: String,           // 譯文术语
    val sourceLang: String = "auto",
    val targetLang: String = "zh-CN"
)
