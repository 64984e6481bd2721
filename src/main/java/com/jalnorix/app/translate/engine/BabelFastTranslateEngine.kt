/*
 * Sends a translation request with the signed-in account's token, collects the streamed reply
 * lines and passes them to BabelFastProtocol.parseStream. runCatching turns every thrown exception
 * into a failed Result instead of letting it propagate, and this includes a missing token.
 */
package com.jalnorix.app.translate.engine

import com.jalnorix.app.core.ServerAddress
import com.jalnorix.app.account.AccountManager

import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID

class BabelFastTranslateEngine : TranslateEngine {
    override val id = "imt_babelfast"
    override val displayName = "BabelFast (沉浸式)"
    override val supportsGlossaryPrompt = true

    override suspend fun translate(request: TranslateRequest): Result<TranslateResult> = runCatching {
        val token = AccountManager.getToken() ?: throw IllegalStateException("未登录沉浸式翻译账号")
        val connection = (URL(ENDPOINT).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "text/event-stream")
            setRequestProperty("Accept-Language", Locale.getDefault().toLanguageTag())
            setRequestProperty("appVersion", APP_VERSION)
            setRequestProperty("platForm", "android")
            setRequestProperty("token", token)
            // A fresh UUID per call means no two requests share this key.
            setRequestProperty("idempotency-key", UUID.randomUUID().toString())
            setRequestProperty("x-imt-product-line", "text_side")
            connectTimeout = 30_000
            readTimeout = 120_000
            doOutput = true
        }

        val bodyStr = BabelFastProtocol.buildPayload(request).toString()
        EngineHttpSafety.writeJson(connection, bodyStr)
        EngineHttpSafety.requireStreamingSuccess(connection, displayName)
        val lines = mutableListOf<String>()
        val budget = EngineHttpSafety.StreamBudget()
        try {
            connection.inputStream.bufferedReader().useLines { seq ->
                for (line in seq) {
                    // Each line passes through the budget before it is stored. Reading stops at
                    // the first line that trims to "data: [DONE]", a line parseStream would skip
                    // anyway.
                    budget.accept(line)
                    lines.add(line)
                    if (line.trim() == "data: [DONE]") break
                }
            }
        } finally {
            // The disconnect runs even when reading or the budget throws.
            connection.disconnect()
        }
        val translated = BabelFastProtocol.parseStream(lines)
        // The result repeats request.sourceLang, which may be "auto", and carries this engine's
        // id.
        TranslateResult(translated, request.sourceLang, id)
    }

    private companion object {
        /**
         * This is a getter, so ServerAddress.of runs on every access, not just once.
         */
        val ENDPOINT get() = ServerAddress.of("https://api2.imtedge.com/auto/translate")
        const val APP_VERSION = "2.6.11"
    }
}
