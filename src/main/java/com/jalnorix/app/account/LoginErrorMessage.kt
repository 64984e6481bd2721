/*
 * Turns a login exception into a prefixed Chinese message for the user. It checks for network
 * errors anywhere in the cause chain first, then an HTTP status in the top-level message, then a
 * token phrase, and otherwise gives a generic hint.
 */
package com.jalnorix.app.account

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

object LoginErrorMessage {

    fun forLogin(error: Throwable): String = describe("登录失败", error)

    fun forProvider(provider: String, error: Throwable): String =
        describe("${provider}登录失败", error)

    private fun describe(prefix: String, error: Throwable): String {
        // Walks from the error itself through each cause until a null cause.
        val chain = generateSequence(error) { it.cause }.toList()
        if (chain.any {
                it is SocketTimeoutException ||
                    it is ConnectException ||
                    it is UnknownHostException
            }
        ) {
            return "$prefix：网络连接失败，请检查 VPN 或网络后重试"
        }

        val message = error.message.orEmpty()
        // For example, "HTTP 503" from ImtApiClient gives 登录失败：服务暂时不可用（HTTP 503）.
        Regex("""HTTP\s+(\d{3})""", RegexOption.IGNORE_CASE)
            .find(message)
            ?.groupValues
            ?.getOrNull(1)
            ?.let { code -> return "$prefix：服务暂时不可用（HTTP $code）" }
        if (message.contains("Token无效", ignoreCase = true)) {
            return "$prefix：Token无效或已过期"
        }
        return "$prefix：请检查账号信息后重试"
    }
}
