/*
 * Fetches AI-generated subtitles for a video URL, either by reading a cached result or by creating
 * a server task and polling it until it finishes. Both public paths first get the login token,
 * then send every request through requestJson. They pass the returned JSON to AiSubtitleProtocol,
 * which turns it into SubtitleData. createAndPoll suspends between polls, so it must run in a
 * coroutine. Failures reach callers as IllegalStateException carrying a user-facing message.
 */
package com.jalnorix.app.engine

import com.jalnorix.app.core.ServerAddress
import com.jalnorix.app.account.AccountManager
import com.jalnorix.app.translate.engine.EngineHttpSafety
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.delay
import org.json.JSONObject

class AiSubtitleClient {
    data class TimedItem(
        val startSeconds: Double,
        val endSeconds: Double,
        val text: String,
        val translation: String? = null,
    )

    data class SubtitleData(
        val rawSubtitle: String? = null,
        val items: List<TimedItem> = emptyList(),
    ) {
        /**
         * Content counts when either the raw text is non-blank or at least one timed item was
         * parsed; both public methods use this to reject empty results.
         */
        fun hasContent(): Boolean = !rawSubtitle.isNullOrBlank() || items.isNotEmpty()
    }

    /**
     * Returns null when the server answers 404 or 204, sends a blank body, or returns data with no
     * content; it never starts a task.
     */
    fun fetchCached(videoUrl: String): SubtitleData? {
        val token = requireToken()
        val encodedUrl = encode(videoUrl)
        val response = requestJson(
            method = "GET",
            url = "$API_BASE/asr-audio/v2/subtitle?url=$encodedUrl",
            token = token,
            body = null,
            operation = "查询 AI 字幕缓存",
            allowMissing = true,
        ) ?: return null
        return AiSubtitleProtocol.parseData(response).takeIf { it.hasContent() }
    }

    suspend fun createAndPoll(videoUrl: String, force: Boolean = false): SubtitleData {
        val token = requireToken()
        val body = JSONObject().put("url", videoUrl)
        // The force flag is only sent when true, so a normal request leaves the field out
        // entirely.
        if (force) body.put("isForce", true)
        val create = requestJson(
            method = "POST",
            url = "$API_BASE/asr-audio/v2/create-task",
            token = token,
            body = body,
            operation = "创建 AI 字幕任务",
        ) ?: throw IllegalStateException("AI 字幕任务返回为空")
        val data = AiSubtitleProtocol.unwrap(create)
        // The task id is accepted under either a snake_case or a camelCase key; if both are blank,
        // the task cannot be polled and creation fails.
        val taskId = data.optString("task_id").ifBlank { data.optString("taskId") }
        if (taskId.isBlank()) throw IllegalStateException("AI 字幕任务格式异常")

        // Polls at most 120 times, 5 seconds apart, so about ten minutes of waiting plus request
        // time pass before the timeout error below.
        repeat(MAX_POLL_ATTEMPTS) {
            val progress = requestJson(
                method = "GET",
                url = "$API_BASE/asr-audio/v2/task/${encodePath(taskId)}",
                token = token,
                body = null,
                operation = "查询 AI 字幕进度",
            ) ?: throw IllegalStateException("AI 字幕进度返回为空")
            val task = AiSubtitleProtocol.unwrap(progress)
            // Status is compared in lowercase; any value not listed, such as a pending state,
            // falls through to the delay and another poll.
            when (task.optString("status").lowercase()) {
                "success", "completed", "complete", "succeeded" -> {
                    val result = AiSubtitleProtocol.parseData(task)
                    if (!result.hasContent()) throw IllegalStateException("AI 字幕任务完成但结果为空")
                    return result
                }
                "failed", "error", "cancelled" -> {
                    // The server message is cut to 160 characters to keep the exception text
                    // short.
                    val message = task.optString("message").take(160)
                    throw IllegalStateException(
                        if (message.isBlank()) "AI 字幕生成失败" else "AI 字幕生成失败: $message",
                    )
                }
            }
            delay(POLL_INTERVAL_MS)
        }
        throw IllegalStateException("AI 字幕生成超时，请稍后重试")
    }

    private fun requireToken(): String =
        AccountManager.getToken() ?: error("请先登录沉浸式翻译账号")

    private fun requestJson(
        method: String,
        url: String,
        token: String,
        body: JSONObject?,
        operation: String,
        allowMissing: Boolean = false,
    ): JSONObject? {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Accept-Language", Locale.getDefault().toLanguageTag())
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("appVersion", APP_VERSION)
            setRequestProperty("platForm", "android")
            setRequestProperty("token", token)
            // A new key is generated on every POST call, so two separate createAndPoll calls never
            // share one.
            if (method == "POST") {
                setRequestProperty("idempotency-key", UUID.randomUUID().toString())
            }
            connectTimeout = 30_000
            readTimeout = 60_000
            if (body != null) {
                doOutput = true
                // The body is written while the connection is configured, before responseCode is
                // read.
                EngineHttpSafety.writeJson(this, body.toString())
            }
        }

        val code = connection.responseCode
        // Only callers that pass allowMissing get null for 404 or 204; for other callers these
        // codes go on to readResponse.
        if (allowMissing && code in setOf(HttpURLConnection.HTTP_NOT_FOUND, HttpURLConnection.HTTP_NO_CONTENT)) {
            connection.disconnect()
            return null
        }
        // A 429 status is turned into a quota message before any body is read.
        if (code == 429) {
            connection.disconnect()
            throw IllegalStateException("AI 字幕额度不足，请稍后重试或检查订阅")
        }
        // All other status codes are left to EngineHttpSafety.readResponse; a blank body yields
        // null, which callers treat as a cache miss or an error.
        val rawResponse = EngineHttpSafety.readResponse(connection, operation)
        return if (rawResponse.isBlank()) null else JSONObject(rawResponse)
    }

    private fun encode(value: String): String =
        URLEncoder.encode(value, Charsets.UTF_8.name())

    /**
     * URLEncoder uses form encoding, where a space becomes "+", which a path segment would read
     * literally; for example "a b" becomes "a+b" and then "a%20b".
     */
    private fun encodePath(value: String): String =
        encode(value).replace("+", "%20")

    companion object {
        // Written as a getter, so ServerAddress.of is called again on each access rather than
        // once.
        private val API_BASE get() = ServerAddress.of("https://api2.imtedge.com")
        private const val APP_VERSION = "2.6.11"
        private const val POLL_INTERVAL_MS = 5_000L
        private const val MAX_POLL_ATTEMPTS = 120
    }
}
