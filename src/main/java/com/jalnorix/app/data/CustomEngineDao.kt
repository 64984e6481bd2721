/*
 * Room access to custom engines, with every list sorted by ascending id.
 */
package com.jalnorix.app.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface CustomEngineDao {
    /**
     * The Flow queries re-emit when the table changes, while getAllSync returns a one-time
     * snapshot.
     */
    @Query("SELECT * FROM custom_engines ORDER BY id")
    fun getAll(): Flow<List<CustomEngine>>

    /**
     * Only rows whose enabled column is stored as 1.
     */
    @Query("SELECT * FROM custom_engines WHERE enabled = 1 ORDER BY id")
    fun getEnabled(): Flow<List<CustomEngine>>

    @Query("SELECT * FROM custom_engines ORDER BY id")
    suspend fun getAllSync(): List<CustomEngine>

    @Insert
    suspend fun insert(engine: CustomEngine): Long

    @Update
    suspend fun update(engine: CustomEngine)

    @Delete
    suspend fun delete(engine: CustomEngine)

    @Query("SELECT COUNT(*) FROM custom_engines")
    suspend fun count(): Int
}
