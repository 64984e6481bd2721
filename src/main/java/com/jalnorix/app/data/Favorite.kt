/*
 * Room row for a saved item. The type defaults to "page", and the timestamp is taken when the
 * object is created.
 */
package com.jalnorix.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "favorites")
data class Favorite(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val url: String = "",
    val sourceText: String = "",
    val translatedText: String = "",
    val type: String = "page",
    val timestamp: Long = System.currentTimeMillis(),
)
