/*
 * Turns user-typed text into an http or https address to navigate to. Parseable web URLs pass
 * through unchanged. Dotted single words get an https prefix and are checked again. Any other text
 * under the length limit becomes an encoded search query.
 */
package com.jalnorix.app.browser

import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale

object BrowserUrlPolicy {
    private const val MAX_SEARCH_LENGTH = 2_000

    fun webUrlOrNull(value: String?): String? {
        val trimmed = value?.trim() ?: return null
        if (trimmed.isEmpty() || trimmed.length > 8_192) return null
        val uri = runCatching { URI(trimmed) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return null
        if (scheme != "http" && scheme != "https") return null
        // Rejects URIs without a host and any with user-info before the host.
        if (uri.host.isNullOrBlank() || uri.rawUserInfo != null) return null
        return trimmed
    }

    fun navigationInputOrNull(value: String?): String? {
        val trimmed = value?.trim().orEmpty()
        if (trimmed.isEmpty()) return null
        webUrlOrNull(trimmed)?.let { return it }
        // Text containing a scheme separator that failed the URL check is refused rather than
        // searched.
        if ("://" in trimmed || trimmed.length > MAX_SEARCH_LENGTH) return null

        // A dotted input without whitespace is treated as a bare host; anything else becomes a search.
        val looksLikeHost =
            "." in trimmed &&
                !trimmed.any { it.isWhitespace() }
        if (looksLikeHost) return webUrlOrNull("https://$trimmed")
        // URLEncoder encodes spaces as plus signs, so they are swapped for %20; for example "a b"
        // becomes q=a%20b.
        val encoded = URLEncoder.encode(trimmed, StandardCharsets.UTF_8.name()).replace("+", "%20")
        return "https://www.google.com/search?q=$encoded"
    }
}
