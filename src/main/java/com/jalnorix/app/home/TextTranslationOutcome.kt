/*
 * Guards translation text size: user input is checked with require, which throws
 * IllegalArgumentException, and service output with check, which throws IllegalStateException. A
 * failure is turned into a short one-line message for the user.
 */
package com.jalnorix.app.home

import kotlin.text.Regex

object TextTranslationOutcome {
    const val MAX_INPUT_CHARS = 200_000
    const val MAX_OUTPUT_CHARS = 400_000

    private const val HISTORY_PREVIEW_CHARS = 2_000

    fun requireInput(value: String): String {
        require(value.isNotBlank()) { "请输入要翻译的文本" }
        require(value.length <= MAX_INPUT_CHARS) { "文本过长，最多支持 $MAX_INPUT_CHARS 个字符" }
        return value
    }

    fun requireContent(value: String): String {
        check(value.isNotBlank()) { "翻译服务未返回内容" }
        check(value.length <= MAX_OUTPUT_CHARS) { "翻译结果过长，请缩短文本后重试" }
        return value
    }

    fun appendChunk(output: StringBuilder, chunk: String) {
        // Widening to Long keeps the sum from overflowing Int. A chunk that would push the total
        // past MAX_OUTPUT_CHARS throws before anything is appended, so output is left unchanged.
        check(output.length.toLong() + chunk.length <= MAX_OUTPUT_CHARS) {
            "翻译结果过长，请缩短文本后重试"
        }
        output.append(chunk)
    }

    fun historyPreview(source: String, translated: String): String =
        source.take(HISTORY_PREVIEW_CHARS) + "\n" + translated.take(HISTORY_PREVIEW_CHARS)

    fun userErrorMessage(error: Throwable): String {
        val message = error.message
            .orEmpty()
            .replace(Regex("[\\r\\n\\t]+"), " ")
            .trim()
            .take(160)
        return message.ifBlank { "请检查网络或翻译服务设置" }
    }
}
