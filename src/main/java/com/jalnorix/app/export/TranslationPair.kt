package com.jalnorix.app.export

/** One history entry as exported: the source text, its translation and when it was made. */
data class TranslationPair(
    val source: String,
    val translated: String,
    val timestamp: Long,
)
