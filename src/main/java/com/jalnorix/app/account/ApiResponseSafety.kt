/*
 * Reads a character stream into a string in 8K chunks, failing once the total passes a limit.
 */
package com.jalnorix.app.account

import java.io.Reader

internal object ApiResponseSafety {
    private const val BUFFER_SIZE = 8 * 1024
    private const val ERROR_MESSAGE = "服务器响应过大，请稍后重试"

    fun readLimited(reader: Reader, maxChars: Int): String {
        require(maxChars > 0)
        val output = StringBuilder(minOf(maxChars, BUFFER_SIZE))
        val buffer = CharArray(BUFFER_SIZE)
        while (true) {
            val read = reader.read(buffer)
            if (read < 0) return output.toString()
            // Checked before appending, so exactly maxChars characters pass; with maxChars 10000,
            // a second full 8192-char read fails.
            check(output.length + read <= maxChars) { ERROR_MESSAGE }
            output.append(buffer, 0, read)
        }
    }
}
