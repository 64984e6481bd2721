package com.jalnorix.app.core

import java.net.URI

/**
 * The one server-address setting: when the JVM system property `jalnorix.server` is set (e.g.
 * `http://127.0.0.1:8765`), it replaces the scheme and host of each fixed server address in the
 * code; unset, the addresses stay as written.
 */
object ServerAddress {
    fun of(url: String): String {
        val server = System.getProperty("jalnorix.server")?.trimEnd('/')?.takeIf { it.isNotBlank() } ?: return url
        val uri = URI(url)
        return server + url.substring(uri.scheme.length + 3 + uri.rawAuthority.length)
    }

    /** True when the setting is set and [url] is an address on that server. */
    fun isOwn(url: String) = !System.getProperty("jalnorix.server").isNullOrBlank() && of(url) == url
}
