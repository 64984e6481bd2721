package com.jalnorix.app.account

import android.content.Context
import android.content.SharedPreferences
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import org.json.JSONObject

/**
 * Stores the signed-in account session and the cached user profile.
 */
object AccountManager {
    private const val PREFS_NAME = "nice_translate_account"
    private const val KEY_TOKEN = "token"
    private const val KEY_REFRESH_TOKEN = "refresh_token"
    private const val KEY_USER_INFO = "user_info"

    /**
     * Set only by init. Reading any property or method before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Only a stored token counts. Refresh token and profile are not checked.
     */
    fun isLoggedIn(): Boolean = getToken() != null

    fun getToken(): String? = prefs.getString(KEY_TOKEN, null)

    /**
     * Persist a fresh session. [refreshToken] may be null.
     */
    fun saveSession(token: String, refreshToken: String?, userInfo: JSONObject) {
        // Putting a null refreshToken removes that key. apply writes to disk asynchronously, but
        // later reads in this process see the new values at once.
        prefs.edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_REFRESH_TOKEN, refreshToken)
            .putString(KEY_USER_INFO, userInfo.toString())
            .apply()
    }

    fun getUserInfo(): JSONObject? {
        val raw = prefs.getString(KEY_USER_INFO, null) ?: return null
        return try {
            JSONObject(raw)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Returns the first non-blank name field of the profile, falling back to
     * the local part of the e-mail address.
     */
    fun getUsername(): String {
        val user = getUserInfo() ?: return ""
        listOf("nickName", "nickname", "userName", "username", "name").forEach { key ->
            val value = user.optString(key)
            // optString turns a JSON null into the text "null", so that is skipped like a blank
            // value.
            if (value.isNotBlank() && value != "null") return value
        }
        // With no name and no e-mail this returns "". An address without '@' is returned whole.
        return user.optString("email").substringBefore('@')
    }

    fun getEmail(): String = getUserInfo()?.optString("email", "") ?: ""
    /**
     * Current effective tier. Expired subscriptions are treated as `free`.
     */
    fun getMemberLevel(nowMillis: Long = System.currentTimeMillis()): String {
        val subscription = getUserInfo()?.optJSONObject("subscription") ?: return "free"
        // Expiry is checked first, so an expired subscription reads as free whatever memberShip
        // holds.
        if (isSubscriptionExpired(subscription.optString("expiredAt"), nowMillis)) {
            return "free"
        }
        return subscription.optString("memberShip", "free")
    }

    internal fun isSubscriptionExpired(expiredAt: String?, nowMillis: Long): Boolean {
        // A missing or unparsable expiry counts as not expired.
        val value = expiredAt?.trim().orEmpty()
        // A JSON null read through optString arrives as the text "null".
        if (value.isEmpty() || value.equals("null", ignoreCase = true)) return false

        // Accepts epoch seconds or milliseconds, ISO instants, offset datetimes,
        // local datetimes (as UTC) and plain dates (expiring at the end of that day).
        val expiredAtMillis = value.toLongOrNull()?.let { timestamp ->
            if (timestamp in 1..9_999_999_999L) timestamp * 1_000 else timestamp
        } ?: runCatching { Instant.parse(value).toEpochMilli() }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(value).toInstant().toEpochMilli() }.getOrNull()
            ?: runCatching {
                LocalDateTime.parse(value).toInstant(ZoneOffset.UTC).toEpochMilli()
            }.getOrNull()
            ?: runCatching {
                // A plain date stays valid through that whole day and expires at the next midnight
                // UTC.
                LocalDate.parse(value).plusDays(1).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()
            }.getOrNull()
            ?: return false
        // Numbers up to 9,999,999,999 are read as seconds, so "1700000000" becomes
        // 1,700,000,000,000 ms. Larger numbers are already milliseconds. Zero and negatives stay
        // as milliseconds and so read as expired. An expiry equal to nowMillis counts as expired.
        return expiredAtMillis <= nowMillis
    }

    /**
     * Update the cached user object for the session token that started a
     * background refresh. The update is only applied while the token remains
     * unchanged.
     */
    @Synchronized
    fun updateUserInfoForSession(expectedToken: String, userInfo: JSONObject): Boolean {
        // Drops the result if logout or a new sign-in changed the token since the refresh began.
        // @Synchronized keeps logout from running between this check and the write.
        if (!SessionRefreshPolicy.shouldApply(expectedToken, getToken())) return false
        val merged = mergeRefreshedUser(getUserInfo(), userInfo)
        prefs.edit().putString(KEY_USER_INFO, merged.toString()).apply()
        return true
    }

    internal fun mergeRefreshedUser(current: JSONObject?, refreshed: JSONObject): JSONObject {
        // Copying via toString keeps later puts from changing the caller's refreshed object.
        val merged = JSONObject(refreshed.toString())
        val refreshedSubscription = refreshed.optJSONObject("subscription")
        val currentSubscription = current?.optJSONObject("subscription")
        // SessionRefreshPolicy decides whether the cached subscription is kept.
        val preserveCurrent = SessionRefreshPolicy.shouldPreserveSubscription(
            refreshedHasSubscription = refreshedSubscription != null,
            currentHasSubscription = currentSubscription != null,
            currentIsExpired = currentSubscription?.let {
                // No cached subscription is passed on as expired.
                isSubscriptionExpired(it.optString("expiredAt"), System.currentTimeMillis())
            } ?: true,
        )
        if (preserveCurrent) merged.put("subscription", JSONObject(currentSubscription.toString()))
        return merged
    }

    @Synchronized
    fun logout() {
        // Removes token, refresh token and profile together, because all of them live in this one
        // preferences file.
        prefs.edit().clear().apply()
    }
}
