package com.jalnorix.app

import android.os.Looper
import androidx.core.content.FileProvider
import com.jalnorix.app.account.AccountManager
import com.jalnorix.app.account.ImtApiClient
import com.jalnorix.stubserver.StubServer
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/**
 * The stand-in server, started once per Robolectric sandbox (one per graphics mode in a test JVM);
 * each read of [server] points jalnorix.server, one JVM-wide setting, the app's fixed server
 * addresses at it.
 */
object TestServer {
    private val started = StubServer(0).also { it.start() }

    val server: StubServer get() = started.also { System.setProperty("jalnorix.server", it.baseUrl()) }

    /** Signs in through the app's own client and session store, as LoginActivity does. */
    fun signIn(email: String = "alice@example.com", password: String = "alice-pass-1") {
        server
        val result = ImtApiClient.emailLogin(email, password)
        AccountManager.saveSession(result.token, result.refreshToken, result.userInfo)
    }

    /** Only test code makes a user paid; the app stores the plan from the session the server returns. */
    fun signInPaid() {
        server.setPaid("alice@example.com", true)
        signIn()
    }

    fun signOut() {
        server.setPaid("alice@example.com", false)
        AccountManager.logout()
    }

    /**
     * Before a screen test that shares files: FileProvider keeps each authority's roots in a static
     * cache while each Robolectric test has a new data folder, so the cache is cleared for a later
     * share to find its root.
     */
    fun freshFileRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }
}

/** Runs the main looper until done holds, for a minute at most unless timeoutMs says otherwise. */
fun idleUntil(timeoutMs: Long = 60_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    var ok = done()
    while (!ok && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
        ok = done()
    }
    assertTrue(ok)
}
