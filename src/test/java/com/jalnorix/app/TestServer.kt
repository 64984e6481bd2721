package com.jalnorix.app

import com.jalnorix.stubserver.StubServer

/**
 * The stand-in server, started once per test JVM; jalnorix.server points the app's fixed server
 * addresses at it (the app reads them once per class, so the port never changes in a run).
 */
object TestServer {
    val server: StubServer = StubServer(0).also {
        it.start()
        System.setProperty("jalnorix.server", it.baseUrl())
    }
}
