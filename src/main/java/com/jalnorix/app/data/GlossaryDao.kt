/*
 * Room queries for glossary entries: a live newest-first list, and id-ordered snapshots of all
 * entries or of those for one target language.
 */
package com.jalnorix.app.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface GlossaryDao {
    @Query("SELECT * FROM glossary ORDER BY id DESC")
    fun getAll(): Flow<List<GlossaryEntry>>

    @Query("SELECT * FROM glossary ORDER BY id")
    suspend fun getAllSync(): List<GlossaryEntry>

    /**
     * Exact match on targetLang; a language with no entries gives an empty list.
     */
    @Query("SELECT * FROM glossary WHERE targetLang = :lang ORDER BY id")
    suspend fun getByTargetLang(lang: String): List<GlossaryEntry>

    @Insert
    suspend fun insert(entry: GlossaryEntry): Long

    @Delete
    suspend fun delete(entry: GlossaryEntry)

    /**
     * Removes every entry in a single statement.
     */
    @Query("DELETE FROM glossary")
    suspend fun deleteAll()

    @Query("SELECT COUNT(*) FROM glossary")
    suspend fun count(): Int
}
