package com.jalnorix.app.engine

/**
 * Limits the total amount of text one web translation operation may submit,
 * and splits text into request-sized chunks.
 */
class WebTranslationBudget(
    private val maxOperationChars: Int = 200_000,
    private val maxRequestChars: Int = 4_000
) {
    private var consumed = 0

    @Synchronized
    fun reset() {
        consumed = 0
    }

    @Synchronized
    fun reserve(text: String): Boolean {
        if (text.isBlank()) return false
        // Text beyond the remaining allowance is refused whole and consumes nothing; blank text is
        // refused too.
        if (text.length > maxOperationChars - consumed) return false
        consumed += text.length
        return true
    }

    @Synchronized
    fun exhausted(): Boolean = consumed >= maxOperationChars

    /**
     * 9000 chars give chunks of 4000, 4000 and 1000.
     */
    fun chunks(text: String): List<String> = text.chunked(maxRequestChars)
}
