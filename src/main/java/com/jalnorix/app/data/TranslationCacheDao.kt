/*
 * Room access to the translations cache, looked up by source hash, engine and target language,
 * with eviction by least recent access.
 */
package com.jalnorix.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface TranslationCacheDao {
    @Query("DELETE FROM translations")
    suspend fun clear()

    @Query("SELECT COUNT(*) FROM translations")
    suspend fun count(): Int

    /**
     * Deletes the count rows with the oldest lastAccessedAt, so count 3 removes the three least
     * recently touched entries and 0 removes none.
     */
    @Query("DELETE FROM translations WHERE id IN (SELECT id FROM translations ORDER BY lastAccessedAt ASC LIMIT :count)")
    suspend fun evictOldest(count: Int)

    /**
     * Returns null on a miss.
     */
    @Query("SELECT * FROM translations WHERE sourceHash = :hash AND engineId = :engineId AND targetLang = :targetLang LIMIT 1")
    suspend fun get(hash: String, engineId: String, targetLang: String): TranslationCacheEntry?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entry: TranslationCacheEntry)

    // Marks the entry as used at the given time (now by default).
    @Query("UPDATE translations SET lastAccessedAt = :time WHERE id = :id")
    suspend fun touch(id: Long, time: Long = System.currentTimeMillis())
}
