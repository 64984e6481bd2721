/*
 * Room queries for favorites: a live newest-first list capped at 1000 rows by default, a count of
 * rows with a given URL, and insert and delete.
 */
package com.jalnorix.app.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FavoriteDao {
    @Query("SELECT * FROM favorites ORDER BY timestamp DESC LIMIT :limit")
    fun getAll(limit: Int = 1000): Flow<List<Favorite>>

    /**
     * Returns a count; a nonzero value means the URL is already saved.
     */
    @Query("SELECT COUNT(*) FROM favorites WHERE url = :url")
    suspend fun existsByUrl(url: String): Int

    @Insert
    suspend fun insert(item: Favorite): Long

    @Delete
    suspend fun delete(item: Favorite)
}
