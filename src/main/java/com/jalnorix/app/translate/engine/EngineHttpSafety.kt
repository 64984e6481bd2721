package com.jalnorix.app.translate.engine

import java.io.Reader
import java.net.HttpURLConnection

/**
 * Safety limits for raw-HTTP translation engines.
 *
 * Responses are bounded to [MAX_RESPONSE_CHARS] characters before they are
 * returned to callers.
 */
object EngineHttpSafety {
    const val MAX_RESPONSE_CHARS = 2_000_000

    /** Writes the JSON request body as UTF-8. */
    fun writeJson(connection: HttpURLConnection, payload: String) {
        connection.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
    }

    /**
     * Reads the complete response (success body or error body) up to
     * [MAX_RESPONSE_CHARS], rejects non-2xx statuses, empty bodies, and
     * oversized responses with a message that never echoes the body.
     */
    fun readResponse(connection: HttpURLConnection, serviceName: String): String {
        // If reading the status throws, the connection is still released before the error
        // propagates.
        val code = try {
            connection.responseCode
        } catch (exception: Throwable) {
            connection.disconnect()
            throw exception
        }
        val body = try {
            // errorStream can be null; the body then becomes "" instead of failing here.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            stream?.bufferedReader(Charsets.UTF_8)?.use { readLimited(it, MAX_RESPONSE_CHARS) }.orEmpty()
        } finally {
            connection.disconnect()
        }
        // The status is checked only after the body has been drained and the connection closed.
        // Messages never include the body.
        if (code !in 200..299) throw IllegalStateException("$serviceName 请求失败（HTTP $code）")
        if (body.isBlank()) throw IllegalStateException("$serviceName 返回空响应")
        return body
    }

    /**
     * Validates a streaming response: non-2xx statuses are rejected before
     * any stream parser touches the body, and the error body is drained
     * (bounded) and closed.
     */
    fun requireStreamingSuccess(connection: HttpURLConnection, serviceName: String) {
        val code = connection.responseCode
        if (code in 200..299) return
        try {
            connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { readLimited(it, MAX_RESPONSE_CHARS) }
        } finally {
            connection.disconnect()
        }
        throw IllegalStateException("$serviceName 请求失败（HTTP $code）")
    }

    /**
     * Tracks how many characters a streaming parser has consumed, including
     * the newline separators stripped by BufferedReader.readLine(), so long
     * lines cannot bypass the bound.
     */
    class StreamBudget(private val maxChars: Int = EngineHttpSafety.MAX_RESPONSE_CHARS) {
        private var consumed = 0
        fun accept(line: String) {
            // Long math keeps a huge line from overflowing Int. The +1 counts the newline
            // readLine() stripped: with max 10, "abcd" then "efgh" reach exactly 10, and any
            // further line throws.
            val next = consumed.toLong() + line.length + 1L
            if (next > maxChars) throw IllegalStateException("翻译服务响应过大，请缩短文本后重试")
            consumed = next.toInt()
        }
    }

    fun readLimited(reader: Reader, maxChars: Int): String {
        val out = StringBuilder(minOf(maxChars, 8192))
        val buffer = CharArray(8192)
        while (true) {
            val read = reader.read(buffer)
            if (read < 0) break
            // Checked before appending, so a body of exactly maxChars passes and one more char
            // throws.
            if (out.length + read > maxChars) {
                throw IllegalStateException("翻译服务响应过大，请缩短文本后重试")
            }
            out.append(buffer, 0, read)
        }
        return out.toString()
    }
}
