/*
 * Accepts only task keys of 1 to 64 lowercase letters, digits or underscores. Anything else throws
 * IllegalArgumentException.
 */
package com.jalnorix.app.account

object NoviceTaskPathPolicy {
    private val safeTaskKey = Regex("[a-z0-9_]{1,64}")

    fun requireSafeTaskKey(value: String): String {
        require(safeTaskKey.matches(value)) { "Invalid novice task key" }
        return value
    }
}
