/*
 * Length and blankness limits for imported history and favorites.
 */
package com.jalnorix.app.sync

object SyncImportPolicy {
    const val MAX_ITEMS = 1_000

    fun validHistory(source: String, translated: String) =
        source.isNotBlank() && translated.isNotBlank() &&
            source.length <= 200_000 && translated.length <= 400_000

    /**
     * Unlike the url, the title may be blank.
     */
    fun validFavorite(url: String, title: String) =
        url.isNotBlank() && url.length <= 8_192 && title.length <= 2_000
}
