package com.jalnorix.app.account

import android.os.Looper
import com.jalnorix.app.TestServer
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds, while the screens' background work talks to the stand-in server. */
internal fun waitUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        Thread.sleep(20)
    }
}

/**
 * Signs in at the stand-in server and saves the session it returns, as LoginActivity does (the user
 * info then carries the token; a later refresh from the server replaces it without that key).
 */
internal fun signIn(email: String, password: String): String {
    TestServer.server
    val result = ImtApiClient.emailLogin(email, password)
    AccountManager.saveSession(result.token, result.refreshToken, result.userInfo.put("token", result.token))
    return result.token
}

/** True once the screen's refresh of the user from the server has been saved (see [signIn]). */
internal fun refreshed() = AccountManager.getUserInfo()?.has("token") == false
