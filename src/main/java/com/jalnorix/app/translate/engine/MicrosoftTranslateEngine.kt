/*
 * Sends one request as a POST, with the text wrapped as a JSON array, and maps the parsed reply
 * into a TranslateResult tagged with this engine's id.
 */
package com.jalnorix.app.translate.engine

import java.net.HttpURLConnection
import java.net.URL

class MicrosoftTranslateEngine : TranslateEngine {
    override val id = "microsoft"
    override val displayName = "微软翻译"

    /**
     * runCatching turns connection, I/O and parse failures into a failed Result instead of
     * throwing.
     */
    override suspend fun translate(request: TranslateRequest): Result<TranslateResult> = runCatching {
        val connection = (URL(MicrosoftFreeProtocol.endpoint(request.targetLang)).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "*/*")
            // Each timeout is 10 seconds, in milliseconds.
            connectTimeout = 10_000
            readTimeout = 10_000
            doOutput = true
        }
        EngineHttpSafety.writeJson(connection, MicrosoftFreeProtocol.payload(request.text))
        val parsed = MicrosoftFreeProtocol.parse(EngineHttpSafety.readResponse(connection, "微软翻译"))
        TranslateResult(parsed.translatedText, parsed.detectedLanguage, id)
    }
}
