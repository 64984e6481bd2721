/*
 * Turns subtitle-service JSON into SubtitleData, accepting an optional "data" wrapper and several
 * spellings of each key. parseData collects a plain-text subtitle and a list of timed items.
 * parseItem and readTime drop entries they cannot read instead of failing.
 */
package com.jalnorix.app.engine

import org.json.JSONArray
import org.json.JSONObject

object AiSubtitleProtocol {
    /**
     * When there is no "data" object, the response itself is treated as the payload.
     */
    fun unwrap(response: JSONObject): JSONObject =
        response.optJSONObject("data") ?: response

    fun parseData(response: JSONObject): AiSubtitleClient.SubtitleData {
        val data = unwrap(response)
        val rawSubtitle = listOf("subtitle", "result")
            // Only string values count as text; an item list under these keys is read below.
            .map { data.opt(it) as? String }
            .firstOrNull { !it.isNullOrBlank() }
        // The first array found wins: camelCase before snake_case, then arrays stored under the
        // text keys.
        val itemsArray = data.optJSONArray("subtitleItems")
            ?: data.optJSONArray("subtitle_items")
            ?: data.opt("subtitle") as? JSONArray
            ?: data.opt("result") as? JSONArray
        val items = if (itemsArray == null) emptyList() else buildList {
            for (index in 0 until itemsArray.length()) {
                // Non-object entries and items missing a time or text are skipped, so the list can
                // be shorter than the array.
                parseItem(itemsArray.optJSONObject(index))?.let(::add)
            }
        }
        return AiSubtitleClient.SubtitleData(rawSubtitle, items)
    }

    private fun parseItem(item: JSONObject?): AiSubtitleClient.TimedItem? {
        if (item == null) return null
        // Millisecond keys take priority and are divided by 1000, so startMs 1500 gives 1.5;
        // second-based keys are used unchanged.
        val start = readTime(item, "startMs", "start_ms", divisor = 1_000.0)
            ?: readTime(item, "start", "startTime", "start_time") ?: return null
        val end = readTime(item, "endMs", "end_ms", divisor = 1_000.0)
            ?: readTime(item, "end", "endTime", "end_time") ?: return null
        // optString gives an empty string for a missing key, and the return inside ifBlank drops
        // the item.
        val text = item.optString("text").ifBlank { return null }
        return AiSubtitleClient.TimedItem(
            startSeconds = start,
            endSeconds = end,
            text = text,
            translation = item.optString("translation").takeIf(String::isNotBlank),
        )
    }

    private fun readTime(
        item: JSONObject,
        vararg keys: String,
        divisor: Double = 1.0,
    ): Double? {
        for (key in keys) {
            val raw = item.opt(key) ?: continue
            val value = when (raw) {
                is Number -> raw.toDouble()
                is String -> raw.toDoubleOrNull()
                else -> null
            } ?: continue
            // Unparseable strings, NaN and infinite values move on to the next key.
            if (value.isFinite()) return value / divisor
        }
        return null
    }
}
