package com.jalnorix.app.engine

import android.util.Log
import com.jalnorix.app.account.AccountManager
import org.json.JSONObject

/**
 * Token bridge — passes the user token and user info from [AccountManager]
 * to the extension through [NativeMessagingBridge].
 */
object TokenBridge {

    private const val TAG = "TokenBridge"

    /**
     * Push the current userToken + userInfo to the extension, if a token exists.
     */
    fun injectTokenIfAvailable() {
        val token = AccountManager.getToken()
        // With no token nothing is posted, and the extension is not told to clear any token it
        // already holds.
        if (token == null) {
            return
        }
        val userInfo = AccountManager.getUserInfo()
        setToken(token, userInfo)
    }

    /**
     * Push token and optional user info to the extension.
     */
    fun setToken(token: String, userInfo: JSONObject? = null) {
        val msg = JSONObject().apply {
            put("type", "setUserToken")
            put("token", token)
            if (userInfo != null) put("userInfo", userInfoForExtension(userInfo))
        }
        // The token itself is not written to the log.
        Log.d(TAG, "Injecting token via bridge")
        NativeMessagingBridge.postRawMessage(msg)
    }

    /**
     * Returns a copy of [userInfo] in which, for a non-free and unexpired
     * membership, blank subscriptionStatus is set to "active" and blank
     * subscriptionType is set to the membership.
     */
    internal fun userInfoForExtension(
        userInfo: JSONObject,
        nowMillis: Long = System.currentTimeMillis(),
    ): JSONObject {
        // Copies through serialization so the caller's object is never modified.
        val normalized = JSONObject(userInfo.toString())
        val subscription = normalized.optJSONObject("subscription") ?: return normalized

        // A missing memberShip counts as free. A blank value also counts as not purchased.
        val membership = subscription.optString("memberShip", "free")
        val hasPurchased = membership.isNotBlank() &&
            !membership.equals("free", ignoreCase = true) &&
            !AccountManager.isSubscriptionExpired(
                subscription.optString("expiredAt"),
                nowMillis,
            )

        // Only blank fields are filled, and existing values are kept as they are. Nothing is added
        // for free or expired memberships.
        if (hasPurchased && subscription.optString("subscriptionStatus").isBlank()) {
            subscription.put("subscriptionStatus", "active")
        }
        if (hasPurchased && subscription.optString("subscriptionType").isBlank()) {
            subscription.put("subscriptionType", membership)
        }
        return normalized
    }

    /**
     * Ask the extension to clear its stored token.
     */
    fun clearToken() {
        val msg = JSONObject().apply {
            put("type", "clearUserToken")
        }
        NativeMessagingBridge.postRawMessage(msg)
    }
}
