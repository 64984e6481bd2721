package com.jalnorix.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Rows with enabled false stay stored but are left out of getEnabled.
 */
@Entity(tableName = "custom_engines")
data class CustomEngine(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,              // 显示名称，如 "DeepSeek"
    val apiKey: String,
    val baseUrl: String,           // 如 https://api.deepseek.com
    val model: String,             // 如 deepseek-chat
    val enabled: Boolean = true,
)
