/*
 * Joins map entries as key=value pairs separated by &, with both sides UTF-8 form-encoded (spaces
 * become +).
 */
package com.jalnorix.app.account

import java.net.URLEncoder

internal object ApiQueryEncoder {
    fun encode(params: Map<String, String>): String = params.entries.joinToString("&") { (key, value) ->
        URLEncoder.encode(key, Charsets.UTF_8.name()) + "=" +
            URLEncoder.encode(value, Charsets.UTF_8.name())
    }
}
