package com.jalnorix.app.browser

/**
 * Which saved favourites and history entries are kept: an absolute http(s) URL as BrowserUrlPolicy
 * accepts it, and a title within the sync limit.
 */
object BrowserDataPolicy {
    private const val MAX_TITLE_LENGTH = 2_000

    fun validEntry(url: String, title: String): Boolean =
        BrowserUrlPolicy.webUrlOrNull(url) != null && title.length <= MAX_TITLE_LENGTH
}
