/*
 * Translates text through an OpenAI-style chat completions endpoint whose base URL, key and model
 * come from a CustomEngine config, either as one request or as a server-sent-event stream. Both
 * paths build the same body with buildPayload and set up the POST through openConnection, then
 * hand the body to EngineHttpSafety to write. The one-shot path reads the whole response and takes
 * the first choice's message content. The streaming path reads line by line on the IO dispatcher
 * and emits each delta's content as it arrives.
 */
package com.jalnorix.app.translate.engine

import com.jalnorix.app.data.CustomEngine
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import org.json.JSONArray
import org.json.JSONObject

class CustomApiEngine(
    private val config: CustomEngine,
) : TranslateEngine {
    /**
     * The prefix means a custom engine's id always starts with "custom_" and cannot equal the
     * built-in "deepl".
     */
    override val id = "custom_${config.id}"
    override val displayName = config.name
    override val supportsStream = true

    /**
     * Any exception while connecting, writing, reading or parsing, including a missing choices,
     * message or content key, becomes a failed Result instead of being thrown. Only the first
     * choice is used, with surrounding whitespace trimmed.
     */
    override suspend fun translate(request: TranslateRequest): Result<TranslateResult> =
        runCatching {
            val payload = buildPayload(request, stream = false)
            val conn = openConnection()
            EngineHttpSafety.writeJson(conn, payload.toString())
            val response = EngineHttpSafety.readResponse(conn, displayName)
            val json = JSONObject(response)
            val content =
                json
                    .getJSONArray("choices")
                    .getJSONObject(0)
                    .getJSONObject("message")
                    .getString("content")
                    .trim()
            TranslateResult(translatedText = content, detectedLang = null, engine = id)
        }

    override fun translateStream(request: TranslateRequest): Flow<String> =
        flow {
            val payload = buildPayload(request, stream = true)
            val conn = openConnection()
            // The streaming request asks for an event stream and raises the read timeout from the
            // 60 s set in openConnection to 120 s.
            conn.setRequestProperty("Accept", "text/event-stream")
            conn.readTimeout = 120_000
            EngineHttpSafety.writeJson(conn, payload.toString())
            // This runs after the body is written and before the input stream is opened, so any
            // status check comes before lines are parsed.
            EngineHttpSafety.requireStreamingSuccess(conn, displayName)

            val budget = EngineHttpSafety.StreamBudget()
            try {
                // useLines closes the reader when the loop ends, including on the [DONE] break.
                // Lines without the "data: " prefix, such as blank separators, are skipped.
                conn.inputStream.bufferedReader().useLines { lines ->
                    for (line in lines) {
                        budget.accept(line)
                        if (!line.startsWith("data: ")) continue
                        val data = line.removePrefix("data: ").trim()
                        // [DONE] ends reading even if the server leaves the connection open.
                        if (data == "[DONE]") break
                        val content = try {
                            val json = JSONObject(data)
                            val delta =
                                json
                                    .getJSONArray("choices")
                                    .getJSONObject(0)
                                    .getJSONObject("delta")
                            delta.optString("content", "")
                        } catch (_: Exception) {
                            // Skip malformed JSON lines only after they fit the stream budget.
                            ""
                        }
                        // Deltas that carry only a role or finish reason have no content and emit
                        // nothing. Emitting outside the try lets the collector's errors through.
                        if (content.isNotEmpty()) emit(content)
                    }
                }
            } finally {
                // Disconnect runs on normal end, on error and on cancellation of the collector
                // alike.
                conn.disconnect()
            }
        }.flowOn(Dispatchers.IO)

    /**
     * Builds a two-message chat: a system instruction naming the target language and the user text
     * verbatim. The stream key is added only when true, so the one-shot body leaves it out.
     */
    private fun buildPayload(
        request: TranslateRequest,
        stream: Boolean,
    ): JSONObject {
        val targetName = langCodeToName(request.targetLang)
        val messages =
            JSONArray().apply {
                put(
                    JSONObject()
                        .put("role", "system")
                        .put(
                            "content",
                            "You are a translator. Translate to $targetName. Output only the translation.",
                        ),
                )
                put(
                    JSONObject()
                        .put("role", "user")
                        .put("content", request.text),
                )
            }

        return JSONObject().apply {
            put("model", config.model)
            put("messages", messages)
            put("temperature", 0.3)
            if (stream) put("stream", true)
        }
    }

    private fun openConnection(): HttpURLConnection {
        // trimEnd avoids a double slash, so a base ending in "/v1/" yields
        // ".../v1/chat/completions".
        val url = config.baseUrl.trimEnd('/') + "/chat/completions"
        return (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("Authorization", "Bearer ${config.apiKey}")
            setRequestProperty("Content-Type", "application/json")
            connectTimeout = 30_000
            readTimeout = 60_000
            doOutput = true
        }
    }

    /**
     * Maps codes case-insensitively to English names for the prompt, so "ZH-TW" becomes
     * "Traditional Chinese". Unknown codes such as "it" go into the prompt unchanged.
     */
    private fun langCodeToName(code: String): String =
        when (code.lowercase()) {
            "zh", "zh-cn" -> "Simplified Chinese"
            "zh-tw" -> "Traditional Chinese"
            "en" -> "English"
            "ja" -> "Japanese"
            "ko" -> "Korean"
            "fr" -> "French"
            "de" -> "German"
            "es" -> "Spanish"
            "pt" -> "Portuguese"
            "ru" -> "Russian"
            else -> code
        }
}
