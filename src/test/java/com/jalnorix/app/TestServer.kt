package com.jalnorix.app

import com.jalnorix.app.account.AccountManager
import com.jalnorix.app.account.ImtApiClient
import com.jalnorix.stubserver.StubServer

/**
 * The stand-in server, started once per test JVM; jalnorix.server points the app's fixed server
 * addresses at it.
 */
object TestServer {
    val server: StubServer = StubServer(0).also {
        it.start()
        System.setProperty("jalnorix.server", it.baseUrl())
    }

    /** Signs in through the app's own client and session store, as LoginActivity does. */
    fun signIn(email: String = "alice@example.com", password: String = "alice-pass-1") {
        server
        val result = ImtApiClient.emailLogin(email, password)
        AccountManager.saveSession(result.token, result.refreshToken, result.userInfo)
    }
}
