package com.jalnorix.app.data

interface TranslationCacheDao {
    suspend fun clear()

    suspend fun count(): Int

    suspend fun evictOldest(count: Int)

    /**
     * A hit needs hash, engine and target language all to match.
     */
    suspend fun get(hash: String, engineId: String, targetLang: String): TranslationCacheEntry?

    suspend fun insert(entry: TranslationCacheEntry)

    // Marks the entry as used at the given time (now by default).
    suspend fun touch(id: Long, time: Long = System.currentTimeMillis())
}
