/*
 * Input checks for subtitles: a cap on entry count, a URL check, and a host match. Failed checks
 * throw IllegalArgumentException with a Chinese message.
 */
package com.jalnorix.app.engine

import java.net.URL

object SubtitleSafety {
    const val MAX_ENTRIES = 20_000

    fun validateEntryCount(count: Int) {
        require(count <= MAX_ENTRIES) { "字幕条目过多（上限 $MAX_ENTRIES 条）" }
    }

    fun requireHttpUrl(value: String): String {
        require(value.length <= 8192) { "字幕地址过长（上限 8192 个字符）" }
        val url = runCatching { URL(value) }.getOrNull()
        // The URL must parse, use http or https in any letter case, and have a non-blank host.
        require(url != null && url.protocol.lowercase() in setOf("http", "https") && !url.host.isNullOrBlank()) {
            "仅支持 HTTP(S) 字幕地址"
        }
        return value
    }

    fun isHost(value: String, vararg domains: String): Boolean {
        val host = runCatching { URL(value).host.lowercase() }.getOrDefault("")
        // A match is either the exact host or a subdomain. For "example.com", "a.example.com"
        // matches but "badexample.com" does not.
        return domains.any { host == it || host.endsWith(".$it") }
    }
}
