/*
 * Caches translations in the app database, keyed by a hashed source text together with engine id
 * and target language. On a hit, get calls touch on the entry before returning it. put inserts a
 * row, then trims the table back to MAX_ENTRIES through evictOldest. Hit and miss counters live
 * separately in the "cache_stats" preferences and change only when callers invoke recordHit or
 * recordMiss, since get never updates them.
 */
package com.jalnorix.app.engine

import android.content.Context
import com.jalnorix.app.data.AppDatabase
import com.jalnorix.app.data.TranslationCacheDao
import com.jalnorix.app.data.TranslationCacheEntry
import java.security.MessageDigest

object TranslationCache {
    private const val MAX_ENTRIES = 5000

    suspend fun get(context: Context, text: String, engineId: String, targetLang: String): String? {
        val dao = AppDatabase.get(context).translationCacheDao()
        val key = hash(text)
        // A hit needs the hash, engine and language to all match, so the same text cached for
        // another engine or language counts as a miss.
        val entry = dao.get(key, engineId, targetLang) ?: return null
        dao.touch(entry.id)
        return entry.translatedText
    }

    suspend fun put(context: Context, text: String, translated: String, engineId: String, targetLang: String) {
        val dao = AppDatabase.get(context).translationCacheDao()
        // The hash covers the full text, but the stored copy keeps only its first 1000 characters.
        dao.insert(TranslationCacheEntry(
            sourceHash = hash(text),
            sourceText = text.take(1000),
            translatedText = translated,
            engineId = engineId,
            targetLang = targetLang
        ))
        evictIfNeeded(dao)
    }

    suspend fun hitRate(context: Context): Float {
        val prefs = context.getSharedPreferences("cache_stats", Context.MODE_PRIVATE)
        val hits = prefs.getLong("hits", 0L)
        val misses = prefs.getLong("misses", 0L)
        val total = hits + misses
        // For example, 3 hits and 1 miss give 0.75, and with no records it returns 0 instead of
        // dividing by zero.
        return if (total > 0) hits.toFloat() / total else 0f
    }

    fun recordHit(context: Context) {
        val prefs = context.getSharedPreferences("cache_stats", Context.MODE_PRIVATE)
        prefs.edit().putLong("hits", prefs.getLong("hits", 0L) + 1).apply()
    }

    fun recordMiss(context: Context) {
        val prefs = context.getSharedPreferences("cache_stats", Context.MODE_PRIVATE)
        prefs.edit().putLong("misses", prefs.getLong("misses", 0L) + 1).apply()
    }

    suspend fun clear(context: Context) {
        AppDatabase.get(context).translationCacheDao().clear()
    }

    suspend fun size(context: Context): Int {
        return AppDatabase.get(context).translationCacheDao().count()
    }

    private suspend fun evictIfNeeded(dao: TranslationCacheDao) {
        val count = dao.count()
        if (count > MAX_ENTRIES) {
            // For example, 5003 rows after an insert evict 3.
            dao.evictOldest(count - MAX_ENTRIES)
        }
    }

    private fun hash(text: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
        // The 64-character hex digest of the UTF-8 bytes is cut to its first 32 characters, which
        // is the first 16 digest bytes.
        return bytes.joinToString("") { "%02x".format(it) }.take(32)
    }
}
