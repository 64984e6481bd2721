/*
 * Allows a sync to proceed only when it is enabled and the non-empty starting token is unchanged.
 */
package com.jalnorix.app.sync

object SyncSessionPolicy {
    fun mayContinue(
        enabled: Boolean,
        expectedToken: String?,
        currentToken: String?
    ): Boolean =
        enabled &&
            !expectedToken.isNullOrEmpty() &&
            expectedToken == currentToken
}
