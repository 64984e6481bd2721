package com.jalnorix.app.home

import java.io.Reader

/**
 * Reads a plain-text document whole. Like DocxTextReader, exceeding the cap throws
 * TextFileTooLargeException instead of truncating; exactly maxChars is accepted.
 */
object DocumentTextReader {
    fun readLimited(reader: Reader, maxChars: Int): String {
        val result = StringBuilder(minOf(maxChars, DEFAULT_BUFFER_SIZE))
        val buffer = CharArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = reader.read(buffer)
            if (read < 0) break
            if (result.length + read > maxChars) throw TextFileTooLargeException()
            result.append(buffer, 0, read)
        }
        return result.toString()
    }
}
