/*
 * Checks the total size of an export and escapes text for HTML.
 */
package com.jalnorix.app.export

object ExportSafety {
    private const val MAX_TOTAL_CHARS = 50_000_000L

    fun validate(pairs: List<TranslationPair>, maxTotalChars: Long = MAX_TOTAL_CHARS) {
        var total = 0L
        pairs.forEach {
            total += it.source.length.toLong() + it.translated.length
            require(total <= maxTotalChars) { "导出内容过大，请先清理部分翻译历史" }
        }
    }

    /**
     * & is replaced first so the entities added for < and > are not escaped again, e.g. "<"
     * becomes "&lt;" and not "&amp;lt;".
     */
    fun escapeHtml(value: String): String = value
        .replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
}
