/*
 * Pins two ExportSafety rules: the running size limit in validate and single escaping in
 * escapeHtml.
 */
package com.jalnorix.app.export

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ExportSafetyTest {
    @Test
    fun sizeLimitIsCheckedAsPairsAddUp() {
        val pairs = listOf(TranslationPair("ab", "cd", 0), TranslationPair("ef", "gh", 0), TranslationPair("i", "jk", 0))
        // The first two pairs hold 8 characters, exactly the limit, and pass. All three hold 11,
        // over 10, so the call throws with the message below.
        ExportSafety.validate(pairs.take(2), maxTotalChars = 8)
        val e = assertThrows(IllegalArgumentException::class.java) { ExportSafety.validate(pairs, maxTotalChars = 10) }
        assertEquals("导出内容过大，请先清理部分翻译历史", e.message)
    }

    @Test
    fun htmlIsEscapedOnce() {
        // An existing entity is not recognized, so its ampersand is escaped again.
        assertEquals("&amp;lt;", ExportSafety.escapeHtml("&lt;"))
        assertEquals("x &lt;b&gt; &amp; y", ExportSafety.escapeHtml("x <b> & y"))
    }
}
