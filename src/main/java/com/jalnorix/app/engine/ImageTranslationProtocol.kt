package com.jalnorix.app.engine

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.security.MessageDigest

object ImageTranslationProtocol {
    private const val BUFFER_SIZE = 8 * 1024

    /**
     * Lower-case hex SHA-256 of the bytes, 64 characters.
     */
    fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Reads the whole stream, failing with IllegalStateException as soon as it passes [maxBytes].
     * A stream of exactly maxBytes is accepted.
     */
    fun readLimited(input: InputStream, maxBytes: Int): ByteArray {
        require(maxBytes > 0)
        val output = ByteArrayOutputStream(minOf(maxBytes, BUFFER_SIZE))
        val buffer = ByteArray(BUFFER_SIZE)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) return output.toByteArray()
            check(output.size() + read <= maxBytes) { "图片过大（上限 ${maxBytes / (1024 * 1024)} MB）" }
            output.write(buffer, 0, read)
        }
    }

    /**
     * The form fields of the task trigger: the uploaded object, the hash of the uploaded bytes,
     * the target language and the byte size.
     */
    fun triggerFields(
        objectKey: String,
        hash: String,
        targetLanguage: String,
        byteSize: Int,
    ): Map<String, String> {
        require(objectKey.isNotBlank()) { "图片上传地址格式异常" }
        require(targetLanguage.isNotBlank()) { "目标语言为空" }
        require(byteSize > 0) { "图片内容为空" }
        return linkedMapOf(
            "objectKey" to objectKey,
            "imgHash" to hash,
            "targetLanguage" to targetLanguage,
            "size" to byteSize.toString(),
        )
    }
}
