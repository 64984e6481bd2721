/*
 * Checks text going into and out of a translation. Bad input fails with IllegalArgumentException
 * through require, and bad output fails with IllegalStateException through check.
 */
package com.jalnorix.app.translate.engine

internal object InteractiveTranslationPolicy {
    const val MAX_INPUT_CHARS = 20_000
    const val MAX_OUTPUT_CHARS = 40_000

    fun requireInput(text: String): String {
        require(text.isNotBlank()) { "请输入要翻译的文本" }
        require(text.length <= MAX_INPUT_CHARS) { "文本过长，最多支持 20000 个字符" }
        return text
    }

    fun requireOutput(text: String): String {
        check(text.isNotBlank()) { "翻译服务未返回内容" }
        check(text.length <= MAX_OUTPUT_CHARS) { "翻译结果过长，请缩短文本后重试" }
        return text
    }

    fun append(output: StringBuilder, chunk: String) {
        // Widening to Long stops the sum from overflowing Int, so the length check still holds for
        // huge chunks.
        check(output.length.toLong() + chunk.length <= MAX_OUTPUT_CHARS) {
            "翻译结果过长，请缩短文本后重试"
        }
        output.append(chunk)
    }

    /**
     * Turns line breaks and tabs into spaces, trims the message and keeps at most 160 chars. A
     * blank or null message gives a fixed hint instead.
     */
    fun error(error: Throwable): String {
        val message = error.message.orEmpty()
            .replace(Regex("[\\r\\n\\t]+"), " ")
            .trim()
            .take(160)
        return message.ifBlank { "请检查网络或翻译服务设置" }
    }
}
