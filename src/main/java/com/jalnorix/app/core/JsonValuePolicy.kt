/*
 * Turns JSON fields into nullable strings, treating a missing key, JSON null, blank text or the
 * literal "null" in any case as absent.
 */
package com.jalnorix.app.core

import org.json.JSONObject

object JsonValuePolicy {
    fun nullableString(json: JSONObject, key: String): String? {
        if (!json.has(key) || json.isNull(key)) return null
        return normalizeNullableString(json.optString(key))
    }

    fun normalizeNullableString(value: String?): String? {
        return value?.trim()?.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }
    }
}
