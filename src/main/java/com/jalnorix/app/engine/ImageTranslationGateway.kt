/*
 * Turns an image behind a content Uri into a translated Bitmap through a remote service, in a
 * fixed order. It reads and size-checks the local bytes, hashes them, and asks the API for a
 * presigned upload target. It then PUTs the bytes there, triggers a translation task, polls that
 * task's state, and downloads and decodes the result. Each step feeds the next: the hash and
 * object key go into the task, and the task id drives polling. API calls share one header set
 * through openApiConnection, while the presigned upload and the result download use bare
 * connections.
 */
package com.jalnorix.app.engine

import com.jalnorix.app.core.ServerAddress
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.jalnorix.app.account.AccountManager
import com.jalnorix.app.translate.engine.EngineHttpSafety
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.delay
import org.json.JSONObject

class ImageTranslationGateway(private val context: Context) {
    /**
     * Only the polling delay suspends; the HTTP calls themselves block, so callers should run this
     * on a background dispatcher.
     */
    suspend fun translate(uri: Uri, targetLanguage: String): Bitmap {
        // With no stored token this throws before any I/O happens.
        val token = AccountManager.getToken() ?: error("请先登录沉浸式翻译账号")
        val source = readSource(uri)
        val hash = ImageTranslationProtocol.sha256(source.bytes)
        val upload = requestUpload(token, hash, source.extension)
        uploadObject(upload.preSignedUrl, source.mime, source.bytes)
        val taskId = createTask(token, upload.objectKey, hash, targetLanguage, source.bytes.size)
        val resultUrl = pollResult(token, taskId)
        return downloadBitmap(resultUrl)
    }

    private fun readSource(uri: Uri): SourceImage {
        // Falls back to image/jpeg when the resolver returns null or a non-image type.
        val mime = context.contentResolver.getType(uri)
            ?.takeIf { it.startsWith("image/") }
            ?: "image/jpeg"
        // Only png and webp get their own extension. For example, image/gif keeps its MIME type
        // for the upload but is announced to the API as "jpeg".
        val extension = when (mime.lowercase(Locale.ROOT)) {
            "image/png" -> "png"
            "image/webp" -> "webp"
            else -> "jpeg"
        }
        // Reading stops at MAX_IMAGE_BYTES through readLimited, and a null stream becomes
        // IllegalArgumentException.
        val bytes = context.contentResolver.openInputStream(uri)?.use { input ->
            ImageTranslationProtocol.readLimited(input, MAX_IMAGE_BYTES)
        } ?: throw IllegalArgumentException("无法读取图片")
        require(bytes.isNotEmpty()) { "图片内容为空" }
        return SourceImage(bytes, mime, extension)
    }

    private fun requestUpload(token: String, hash: String, extension: String): UploadTarget {
        // The same hash is sent both as the comic hash and the image hash.
        val query = linkedMapOf(
            "appVersion" to APP_VERSION,
            "comicHash" to hash,
            "domain" to PLATFORM,
            "fileType" to extension,
            "imgHash" to hash,
            "platForm" to PLATFORM,
            "t" to System.currentTimeMillis().toString(),
            "token" to token,
        ).entries.joinToString("&") { (key, value) -> "${key.encode()}=${value.encode()}" }
        // Fields may be wrapped in "data" or sit at the top level, and both shapes are accepted.
        val response = getJson("$API_BASE/v1/img/img-upload-url?$query", token, "获取图片上传地址")
        val payload = response.optJSONObject("data") ?: response
        val objectKey = payload.optString("objectKey")
        val preSignedUrl = payload.optString("preSignedURL")
        if (objectKey.isBlank() || preSignedUrl.isBlank()) error("图片上传地址格式异常")
        return UploadTarget(objectKey, preSignedUrl)
    }

    private fun uploadObject(url: String, mime: String, bytes: ByteArray) {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "PUT"
            setRequestProperty("Content-Type", mime)
            connectTimeout = 30_000
            readTimeout = 60_000
            doOutput = true
            // Fixed-length mode sends Content-Length up front instead of buffering the whole body
            // a second time inside the connection.
            setFixedLengthStreamingMode(bytes.size)
        }
        connection.outputStream.use { it.write(bytes) }
        // Reading the status code completes the exchange once the body has been written.
        val code = connection.responseCode
        try {
            // Drain the response body before releasing the connection.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            stream?.bufferedReader()?.use { EngineHttpSafety.readLimited(it, 64_000) }
        } finally {
            connection.disconnect()
        }
        // The status is checked only after disconnect, so the connection is released even when the
        // upload failed.
        if (code !in 200..299) error("图片上传失败（HTTP $code）")
    }

    private fun createTask(
        token: String,
        objectKey: String,
        hash: String,
        targetLanguage: String,
        byteSize: Int,
    ): String {
        // Every key and value is URL-encoded into a form body, matching the Content-Type set
        // below.
        val body = ImageTranslationProtocol.triggerFields(objectKey, hash, targetLanguage, byteSize)
            .entries.joinToString("&") { (key, value) -> "${key.encode()}=${value.encode()}" }
        val connection = openApiConnection("$API_BASE/comics/trigger", token).apply {
            requestMethod = "POST"
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            doOutput = true
        }
        connection.outputStream.use { it.write(body.toByteArray()) }
        val response = JSONObject(EngineHttpSafety.readResponse(connection, "创建图片翻译任务"))
        // The task id is accepted either at the top level or inside "data".
        val taskId = response.optString("task_id")
            .ifBlank { response.optJSONObject("data")?.optString("task_id").orEmpty() }
        if (taskId.isBlank()) error("图片翻译任务格式异常")
        return taskId
    }

    private suspend fun pollResult(token: String, taskId: String): String {
        // 90 attempts at 2,000 ms apart allow about three minutes of waiting, plus request time,
        // before the timeout error.
        repeat(MAX_POLL_ATTEMPTS) {
            val response = getJson(
                "$API_BASE/comics/${taskId.encodePath()}/task-state",
                token,
                "查询图片翻译进度",
            )
            val payload = response.optJSONObject("data") ?: response
            // The finished flag is checked before state. A finished task without oss_url is an
            // error and is not retried.
            if (payload.optBoolean("finished")) {
                val resultUrl = payload.optString("oss_url")
                if (resultUrl.isNotBlank()) return resultUrl
                error("图片翻译完成但结果地址为空")
            }
            val state = payload.optString("state").lowercase(Locale.ROOT)
            // Any other state, including a missing one, is treated as still running.
            if (state in setOf("failed", "error", "cancelled")) error("图片翻译任务失败")
            delay(POLL_INTERVAL_MS)
        }
        error("图片翻译超时，请稍后重试")
    }

    private fun downloadBitmap(url: String): Bitmap {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 30_000
            readTimeout = 60_000
        }
        val code = connection.responseCode
        if (code !in 200..299) {
            // The body is never read on failure, so the connection is dropped before throwing.
            connection.disconnect()
            error("下载图片翻译结果失败（HTTP $code）")
        }
        val bytes = try {
            connection.inputStream.use { ImageTranslationProtocol.readLimited(it, MAX_RESULT_BYTES) }
        } finally {
            connection.disconnect()
        }
        // decodeByteArray returns null for data it cannot decode, and that null is turned into an
        // error.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: error("无法解析图片翻译结果")
    }

    private fun getJson(url: String, token: String, operation: String): JSONObject {
        val connection = openApiConnection(url, token).apply { requestMethod = "GET" }
        // A body that is not a JSON object makes the JSONObject constructor throw.
        return JSONObject(EngineHttpSafety.readResponse(connection, operation))
    }

    private fun openApiConnection(url: String, token: String): HttpURLConnection {
        return (URL(url).openConnection() as HttpURLConnection).apply {
            setRequestProperty("Accept", "application/json")
            // Uses the device's current locale for each request.
            setRequestProperty("Accept-Language", Locale.getDefault().toLanguageTag())
            setRequestProperty("appVersion", APP_VERSION)
            setRequestProperty("platForm", PLATFORM)
            setRequestProperty("token", token)
            connectTimeout = 30_000
            readTimeout = 60_000
        }
    }

    /**
     * Form-style encoding, in which spaces become "+".
     */
    private fun String.encode(): String = URLEncoder.encode(this, Charsets.UTF_8.name())
    /**
     * Path segments need %20 for spaces. For example, "a b" encodes to "a+b" and then becomes
     * "a%20b"; a literal plus was already turned into %2B, so it is untouched.
     */
    private fun String.encodePath(): String = encode().replace("+", "%20")

    private data class SourceImage(val bytes: ByteArray, val mime: String, val extension: String)
    private data class UploadTarget(val objectKey: String, val preSignedUrl: String)

    companion object {
        // A getter, so the base is evaluated on each access rather than cached once.
        private val API_BASE get() = ServerAddress.of("https://api2.immersivetranslate.com")
        private const val APP_VERSION = "2.6.11"
        private const val PLATFORM = "android"
        // 25 MiB is 26,214,400 bytes, and results may be twice that size.
        private const val MAX_IMAGE_BYTES = 25 * 1024 * 1024
        private const val MAX_RESULT_BYTES = 50 * 1024 * 1024
        private const val MAX_POLL_ATTEMPTS = 90
        private const val POLL_INTERVAL_MS = 2_000L
    }
}
