/*
 * Budget adds up reserved character counts and refuses any reservation past MAX_TOTAL_CHARS.
 */
package com.jalnorix.app.sync

object SyncExportPolicy {
    const val MAX_TOTAL_CHARS = 5_000_000

    class Budget(private val maxChars: Int = MAX_TOTAL_CHARS) {
        private var consumed = 0L
        fun reserve(chars: Int): Boolean {
            // Negative counts are refused; a refused call leaves consumed unchanged.
            if (chars < 0 || consumed + chars > maxChars) return false
            consumed += chars
            return true
        }
    }
}
