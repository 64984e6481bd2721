/*
 * Pure boolean rules for a session refresh: whether a result still matches the live token, and
 * whether to keep an unexpired subscription.
 */
package com.jalnorix.app.account

object SessionRefreshPolicy {
    fun shouldApply(expectedToken: String?, currentToken: String?): Boolean {
        // An empty or null expected token never matches, even when the current token is also
        // empty.
        return !expectedToken.isNullOrEmpty() && expectedToken == currentToken
    }

    fun shouldPreserveSubscription(
        refreshedHasSubscription: Boolean,
        currentHasSubscription: Boolean,
        currentIsExpired: Boolean
    ): Boolean {
        return !refreshedHasSubscription && currentHasSubscription && !currentIsExpired
    }
}
