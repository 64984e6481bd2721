/*
 * Keeps an ordered list of favorites in memory that mirrors a JSON array in shared preferences.
 * load fills the list from storage once, skipping invalid entries and keeping at most MAX_ITEMS.
 * Every change edits the list in memory and then rewrites the whole array through save. Callers
 * must run load, ensureOriginalDefaults or replaceAll before the other methods, which use memory
 * only; otherwise save would replace stored data with a list that was never loaded. A separate
 * preference flag makes sure the defaults are seeded only once.
 */
package com.jalnorix.app.browser

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object FavoriteManager {
    private const val PREFS_KEY = "favorites"
    private const val DATA_KEY = "items"
    private const val MAX_ITEMS = 1000
    private const val DEFAULTS_SEEDED_KEY = "original_defaults_seeded_v1"

    private val items = mutableListOf<Favorite>()
    /**
     * Stops repeated load calls from appending the stored entries a second time; replaceAll sets
     * it too.
     */
    private var loaded = false

    data class Favorite(val url: String, val title: String, val timestamp: Long)

    fun load(context: Context) {
        if (loaded) return
        val prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE)
        val json = prefs.getString(DATA_KEY, "[]") ?: "[]"
        /**
         * JSON that fails to parse gives an empty list instead of an exception.
         */
        val arr = runCatching { JSONArray(json) }.getOrDefault(JSONArray())
        val count = arr.length().coerceAtMost(MAX_ITEMS)
        for (i in 0 until count) {
            val obj = arr.optJSONObject(i) ?: continue
            val url = obj.optString("url")
            val title = obj.optString("title")
            if (!BrowserDataPolicy.validEntry(url, title)) continue
            items.add(Favorite(url, obj.optString("title"), obj.optLong("ts", 0L)))
        }
        loaded = true
    }

    fun getAll(): List<Favorite> = items.toList()

    fun ensureOriginalDefaults(context: Context) {
        load(context)
        val prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE)
        if (prefs.getBoolean(DEFAULTS_SEEDED_KEY, false)) return

        val existing = items.map { it.url }.toHashSet()
        // Defaults get distinct, increasing timestamps just before now.
        val baseline = System.currentTimeMillis() - DEFAULT_ITEMS.size
        // With nine defaults and a current time of 1000, baseline is 991 and the entries get 991
        // to 999 by index; skipped URLs leave gaps in that sequence.
        DEFAULT_ITEMS.forEachIndexed { index, (title, url) ->
            if (url in existing) return@forEachIndexed
            items.add(Favorite(url, title, baseline + index))
        }
        // Trims from the tail, so defaults appended past the cap are the entries that get dropped.
        if (items.size > MAX_ITEMS) {
            items.subList(MAX_ITEMS, items.size).clear()
        }
        save(context)
        // The flag is set even when every default already existed, so defaults the user later
        // removes are not added back.
        prefs.edit().putBoolean(DEFAULTS_SEEDED_KEY, true).apply()
    }

    fun add(context: Context, url: String, title: String) {
        if (!BrowserDataPolicy.validEntry(url, title)) return
        // Adding a URL that is already present moves it to the front with a fresh timestamp
        // instead of duplicating it.
        items.removeAll { it.url == url }
        items.add(0, Favorite(url, title, System.currentTimeMillis()))
        if (items.size > MAX_ITEMS) items.subList(MAX_ITEMS, items.size).clear()
        save(context)
    }

    fun remove(context: Context, url: String) {
        items.removeAll { it.url == url }
        save(context)
    }

    fun update(context: Context, originalUrl: String, url: String, title: String): Boolean {
        if (!BrowserDataPolicy.validEntry(url, title)) return false
        val index = items.indexOfFirst { it.url == originalUrl }
        if (index < 0) return false
        val original = items.removeAt(index)
        // The entry keeps its slot and timestamp. Another entry that already had the new URL is
        // removed, which can shorten the list, so the index is clamped to the end.
        items.removeAll { it.url == url }
        items.add(index.coerceAtMost(items.size), Favorite(url, title, original.timestamp))
        save(context)
        return true
    }

    fun move(context: Context, from: Int, to: Int): Boolean {
        if (from !in items.indices || to !in items.indices || from == to) return false
        // removeAt shifts the later items, and add then puts the moved item at index to in the
        // final list.
        items.add(to, items.removeAt(from))
        save(context)
        return true
    }

    fun isFavorite(url: String): Boolean = items.any { it.url == url }

    fun replaceAll(context: Context, favorites: List<Favorite>) {
        items.clear()
        // Input order is discarded: entries are deduplicated by URL, keeping the first occurrence,
        // then sorted newest first.
        items.addAll(
            favorites
                .asSequence()
                .filter { BrowserDataPolicy.validEntry(it.url, it.title) }
                .distinctBy { it.url }
                .sortedByDescending { it.timestamp }
                .take(MAX_ITEMS),
        )
        loaded = true
        save(context)
    }

    private fun save(context: Context) {
        val arr = JSONArray()
        for (item in items) {
            arr.put(JSONObject().apply {
                put("url", item.url)
                put("title", item.title)
                put("ts", item.timestamp)
            })
        }
        // apply writes in the background; the in-memory list is already up to date for readers.
        context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE)
            .edit().putString(DATA_KEY, arr.toString()).apply()
    }

    private val DEFAULT_ITEMS = listOf(
        "Featured" to "https://immersivetranslate.com/featured/",
        "Manga" to "https://mangadex.org/",
        "Youtube" to "https://m.youtube.com/",
        "X" to "https://x.com/home",
        "Reddit" to "https://www.reddit.com/",
        "Wikipedia" to "https://en.m.wikipedia.org/wiki/Main_Page",
        "AO3" to "https://archiveofourown.org/",
        "Facebook" to "https://www.facebook.com/",
        "Amazon" to "https://www.amazon.com/",
    )
}
