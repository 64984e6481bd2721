/*
 * Runs a PDF through a remote document-translation service and saves the translated PDF locally.
 * translate drives one fixed sequence: copy the picked document into a size-capped temporary file,
 * request a pre-signed upload target, PUT the bytes there, create a task, poll its progress, fetch
 * a result URL and download it. Every API call goes through requestJson, which adds the account
 * token and rejects responses that BabelDocProtocol.requireSuccess does not accept. Progress is
 * reported as 2, then 8, then the server's percentage (never below 8), then 100.
 */
package com.jalnorix.app.engine

import com.jalnorix.app.core.ServerAddress
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.jalnorix.app.account.AccountManager
import com.jalnorix.app.translate.engine.EngineHttpSafety
import kotlinx.coroutines.delay
import org.json.JSONObject
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.UUID

class BabelDocClient(private val context: Context) {
    data class Result(val file: File, val pageCount: Int)

    private data class SourcePdf(val file: File, val displayName: String)
    private data class UploadTarget(val objectKey: String, val preSignedUrl: String)
    private data class ProcessResult(val pageCount: Int)

    /**
     * The account token is checked before anything is copied. The temporary source copy is deleted
     * in the finally block whether the upload, polling or download succeeds or throws. The result
     * always goes to the same file name, so a later call into the same directory overwrites it.
     */
    suspend fun translate(
        uri: Uri, outputDirectory: File, targetLanguage: String, onProgress: ((Int, String) -> Unit)? = null
    ): Result {
        val token = AccountManager.getToken() ?: throw IllegalStateException("请先登录沉浸式翻译账号")
        val source = copySource(uri, outputDirectory)
        return try {
            onProgress?.invoke(2, "上传 PDF")
            val upload = requestUpload(token)
            uploadPdf(upload.preSignedUrl, source.file)
            onProgress?.invoke(8, "创建 BabelDOC 任务")
            val recordId = createTask(token, upload.objectKey, source.displayName, targetLanguage)
            val info = poll(token, recordId, onProgress)
            val url = requestResultUrl(token, recordId)
            val result = File(outputDirectory, "babeldoc_translated.pdf")
            download(url, result)
            onProgress?.invoke(100, "BabelDOC 完成")
            Result(result, info.pageCount)
        } finally {
            source.file.delete()
        }
    }

    /**
     * The display name falls back to "document.pdf" when the query returns no cursor, no row or no
     * name column, or when the name does not end in ".pdf" in any letter case. The partial copy is
     * deleted on any failure, including an empty or oversized file.
     */
    private fun copySource(uri: Uri, directory: File): SourcePdf {
        val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (!it.moveToFirst()) null else it.getColumnIndex(OpenableColumns.DISPLAY_NAME).takeIf { i -> i >= 0 }?.let(it::getString) }
            ?.takeIf { it.endsWith(".pdf", true) } ?: "document.pdf"
        val destination = File(directory, "babeldoc_source.pdf")
        try {
            context.contentResolver.openInputStream(uri)?.use { input ->
                destination.outputStream().buffered().use { copyLimited(input, it, MAX_SOURCE_BYTES) }
            } ?: throw IllegalArgumentException("无法读取 PDF")
            if (destination.length() == 0L) throw IllegalArgumentException("PDF 文件为空")
        } catch (error: Throwable) { destination.delete(); throw error }
        return SourcePdf(destination, name)
    }

    private fun requestUpload(token: String): UploadTarget {
        val data = requestJson("GET", "/babel-doc/babel-pdf-upload-url", token, operation = "获取 BabelDOC 上传地址")
            .let { BabelDocProtocol.requireDataObject(it, "BabelDOC 上传地址") }
        val objectKey = data.optString("objectKey")
        val url = data.optString("preSignedURL")
        if (objectKey.isBlank() || url.isBlank()) throw IllegalStateException("BabelDOC 上传地址格式异常")
        return UploadTarget(objectKey, url)
    }

    /**
     * Fixed-length streaming sends the file length as the content length instead of buffering the
     * whole body. The response body is read, up to 64,000 characters, and discarded. The status is
     * checked only after the connection is released.
     */
    private fun uploadPdf(url: String, file: File) {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "PUT"; setRequestProperty("Content-Type", "application/pdf")
            connectTimeout = 30_000; readTimeout = 120_000; doOutput = true
            setFixedLengthStreamingMode(file.length())
        }
        file.inputStream().buffered().use { input -> connection.outputStream.buffered().use { input.copyTo(it) } }
        val statusCode = connection.responseCode
        try {
            val responseStream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
            responseStream?.bufferedReader()?.use { EngineHttpSafety.readLimited(it, 64_000) }
        } finally { connection.disconnect() }
        if (statusCode !in 200..299) throw IllegalStateException("BabelDOC 上传失败（HTTP $statusCode）")
    }

    /**
     * A fresh UUID goes both into the payload and into the idempotency-key header of this one
     * POST. The returned data string is the record id used for polling and for the result URL.
     */
    private fun createTask(token: String, objectKey: String, fileName: String, targetLanguage: String): String {
        val key = UUID.randomUUID().toString()
        val body = BabelDocProtocol.createTaskPayload(objectKey, fileName, targetLanguage, key)
        val data = requestJson("POST", "/babel-doc/backend-babel-pdf", token, body, "创建 BabelDOC 任务", key)
        return BabelDocProtocol.requireDataString(data, "BabelDOC 任务")
    }

    /**
     * Up to 360 attempts with a 2,000 ms pause between them gives roughly 12 minutes of waiting,
     * plus request time. Progress counts as done at 100 or on any success status. A page count the
     * server leaves out comes back as 0.
     */
    private suspend fun poll(token: String, recordId: String, onProgress: ((Int, String) -> Unit)?): ProcessResult {
        repeat(MAX_POLL_ATTEMPTS) {
            val data = requestJson("GET", "/babel-doc/pdf/${encodePath(recordId)}/process", token, operation = "查询 BabelDOC 进度")
                .let { BabelDocProtocol.requireDataObject(it, "BabelDOC 进度") }
            val progress = data.optInt("overall_progress", 0).coerceIn(0, 100)
            // Clamping to at least 8 keeps the bar from moving backwards after the task-creation
            // step. A server value of 3 is reported as 8.
            onProgress?.invoke(progress.coerceAtLeast(8), data.optString("currentStageName").ifBlank { "处理 PDF" })
            val status = data.optString("status").lowercase()
            if (progress >= 100 || status in SUCCESS_STATES) return ProcessResult(data.optInt("num_pages", 0))
            if (status in FAILURE_STATES) {
                val message = data.optString("message").take(160)
                throw IllegalStateException(if (message.isBlank()) "BabelDOC 任务失败" else "BabelDOC 任务失败: $message")
            }
            delay(POLL_INTERVAL_MS)
        }
        throw IllegalStateException("BabelDOC 处理超时，请稍后重试")
    }

    /**
     * The first non-blank URL wins, in order: the dual-language PDF, then the translation-only
     * PDF, then the mono file.
     */
    private fun requestResultUrl(token: String, recordId: String): String {
        val data = requestJson("GET", "/babel-doc/pdf/${encodePath(recordId)}/temp-url", token, operation = "获取 BabelDOC 结果")
            .let { BabelDocProtocol.requireDataObject(it, "BabelDOC 结果") }
        return listOf("translationDualPdfOssUrl", "translationOnlyPdfOssUrl", "monoFileUrl")
            .firstNotNullOfOrNull { key -> data.optString(key).takeIf { it.isNotBlank() } }
            ?: throw IllegalStateException("BabelDOC 结果地址为空")
    }

    /**
     * On a non-2xx status the connection is closed before any file is created. A failed or
     * oversized copy deletes the partial output, so no truncated PDF is left behind.
     */
    private fun download(url: String, output: File) {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply { requestMethod = "GET"; connectTimeout = 30_000; readTimeout = 120_000 }
        val statusCode = connection.responseCode
        if (statusCode !in 200..299) { connection.disconnect(); throw IllegalStateException("下载 BabelDOC 结果失败（HTTP $statusCode）") }
        try { connection.inputStream.buffered().use { input -> output.outputStream().buffered().use { copyLimited(input, it, MAX_RESULT_BYTES) } } }
        catch (error: Throwable) { output.delete(); throw error } finally { connection.disconnect() }
    }

    /**
     * When a body is given, it is written inside apply, before the response is read. Only the
     * success-checked envelope is returned. Callers pull data out of it with BabelDocProtocol.
     */
    private fun requestJson(
        method: String, path: String, token: String, body: JSONObject? = null, operation: String,
        idempotencyKey: String? = null,
    ): JSONObject {
        val connection = (URL("$API_BASE$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Accept-Language", Locale.getDefault().toLanguageTag())
            setRequestProperty("Origin", API_BASE)
            setRequestProperty("Referer", "$API_BASE/babel-doc/")
            setRequestProperty("token", token)
            if (idempotencyKey != null) setRequestProperty("idempotency-key", idempotencyKey)
            connectTimeout = 30_000; readTimeout = 60_000
            if (body != null) {
                setRequestProperty("Content-Type", "application/json"); doOutput = true
                EngineHttpSafety.writeJson(this, body.toString())
            }
        }
        val response = JSONObject(EngineHttpSafety.readResponse(connection, operation))
        BabelDocProtocol.requireSuccess(response, operation)
        return response
    }

    /**
     * The running total is checked before each write, so a chunk that pushes past the limit is
     * never written. With the 100 MiB source limit (104,857,600 bytes), a file one byte larger
     * fails on its last read.
     */
    private fun copyLimited(input: InputStream, output: OutputStream, maxBytes: Long) {
        val buffer = ByteArray(32768); var total = 0L
        while (true) {
            val read = input.read(buffer); if (read < 0) break
            total += read; if (total > maxBytes) throw IllegalArgumentException("PDF 文件过大")
            output.write(buffer, 0, read)
        }
    }

    /**
     * URLEncoder form-encodes a space as "+", which a path segment would not read as a space. So
     * "a b" becomes "a%20b".
     */
    private fun encodePath(value: String) = URLEncoder.encode(value, Charsets.UTF_8.name()).replace("+", "%20")

    companion object {
        // Because this is a getter, ServerAddress.of runs again on every use rather than once.
        private val API_BASE get() = ServerAddress.of("https://app.immersivetranslate.com")
        private const val MAX_SOURCE_BYTES = 100L * 1024 * 1024
        private const val MAX_RESULT_BYTES = 250L * 1024 * 1024
        private const val POLL_INTERVAL_MS = 2_000L
        private const val MAX_POLL_ATTEMPTS = 360
        // The polled status is lowercased before it is matched against these sets.
        private val SUCCESS_STATES = setOf("completed", "complete", "success", "succeeded", "finished")
        private val FAILURE_STATES = setOf("failed", "error", "cancelled")
    }
}
