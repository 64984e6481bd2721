/*
 * Keeps a process-wide, newest-first list of visited pages, capped at 200, and mirrors it to
 * shared preferences as a JSON array of url/title/ts objects. load fills the list from storage
 * once; add and clear change the list and then rewrite the whole stored array through save. Until
 * load has run, getAll returns only what add has put in during this process.
 */
package com.jalnorix.app.browser

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

object HistoryManager {

    private const val PREFS_KEY = "history"
    private const val DATA_KEY = "items"
    private const val MAX_ITEMS = 200

    data class HistoryItem(val url: String, val title: String, val timestamp: Long)

    private val items = mutableListOf<HistoryItem>()
    /**
     * Set only by load and never reset, so later load calls return at once, even after clear.
     */
    private var loaded = false

    fun load(context: Context) {
        if (loaded) return
        val prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE)
        val json = prefs.getString(DATA_KEY, "[]") ?: "[]"
        // Stored text that does not parse falls back to an empty array instead of throwing.
        val arr = runCatching { JSONArray(json) }.getOrNull() ?: JSONArray()
        // At most the first 200 stored entries are read, and entries rejected by validEntry still
        // count toward that limit.
        val count = minOf(arr.length(), MAX_ITEMS)
        for (i in 0 until count) {
            val obj = arr.optJSONObject(i) ?: continue
            val url = obj.optString("url"); val title = obj.optString("title")
            if (BrowserDataPolicy.validEntry(url, title)) {
                items += HistoryItem(url, obj.optString("title"), obj.optLong("ts", 0))
            }
        }
        loaded = true
    }

    fun getAll(): List<HistoryItem> = items.toList()

    fun add(context: Context, url: String, title: String) {
        if (!BrowserDataPolicy.validEntry(url, title)) return
        // Dropping any earlier entry with the same url keeps one entry per URL, and the fresh one
        // goes to index 0.
        items.removeAll { it.url == url }
        items.add(0, HistoryItem(url, title, System.currentTimeMillis()))
        // Trims from the old end, so with 201 items the sublist 200..201 is cleared and the oldest
        // entry is lost.
        if (items.size > MAX_ITEMS) items.subList(MAX_ITEMS, items.size).clear()
        save(context)
    }

    fun clear(context: Context) {
        items.clear()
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
        // apply() commits the edit to memory at once and writes the stored copy in the background.
        context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE)
            .edit().putString(DATA_KEY, arr.toString()).apply()
    }
}
