/*
 * Reads and writes the translation_history table through Room. Newest-first lists come back as
 * observable flows or as offset pages, favorites are flagged in place, and inserts can be bounded
 * by pruning. insertHistoryBounded runs the insert and the prune in one transaction, so both steps
 * commit together or not at all.
 */
package com.jalnorix.app.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface TranslationDao {
    @Query("SELECT * FROM translation_history ORDER BY timestamp DESC LIMIT :limit")
    fun getHistory(limit: Int = 100): Flow<List<TranslationHistory>>

    @Query("SELECT * FROM translation_history WHERE isFavorite = 1 ORDER BY timestamp DESC LIMIT :limit")
    fun getFavoriteTranslations(limit: Int = 1000): Flow<List<TranslationHistory>>

    @Query("UPDATE translation_history SET isFavorite = :fav WHERE id = :id")
    suspend fun setFavorite(id: Long, fav: Boolean)

    /**
     * REPLACE overwrites the row whose id matches. An id of 0 lets Room assign a new id, and the
     * returned value is the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertHistory(item: TranslationHistory): Long

    /**
     * Favorites are never deleted here. Only the newest (favorite count + limit) non-favorite rows
     * survive, so 5 favorites and a limit of 1000 keep 1005.
     */
    @Query(
        """DELETE FROM translation_history 
        WHERE isFavorite = 0 
        AND id NOT IN (
            SELECT id FROM translation_history 
            WHERE isFavorite = 0 
            ORDER BY timestamp DESC 
            LIMIT (SELECT COUNT(*) FROM translation_history WHERE isFavorite = 1) + :limit
        )"""
    )
    suspend fun pruneNonFavoriteHistory(limit: Int)

    /** Inserts the entry, then trims non-favorite history so it stays bounded. */
    @Transaction
    suspend fun insertHistoryBounded(item: TranslationHistory): Long {
        val id = insertHistory(item)
        pruneNonFavoriteHistory(1000)
        return id
    }

    @Query("DELETE FROM translation_history")
    suspend fun clearHistory()

    @Delete
    suspend fun deleteHistory(item: TranslationHistory)

    @Query(
        """SELECT id FROM translation_history
        WHERE sourceText = :source AND translatedText = :translated AND timestamp = :timestamp
        LIMIT 1"""
    )
    /**
     * Returns the id of the first exact match, or null when no row matches.
     */
    suspend fun historyExists(source: String, translated: String, timestamp: Long): Int?

    @Query("SELECT * FROM translation_history ORDER BY timestamp DESC LIMIT :limit OFFSET :offset")
    suspend fun getHistoryPage(limit: Int, offset: Int): List<TranslationHistory>
}
