/*
 * Throws IllegalArgumentException for a PDF page count below 1 or above 100.
 */
package com.jalnorix.app.engine

internal object PdfDocumentLimits {
    const val MAX_PAGES = 100

    fun validatePageCount(pageCount: Int) {
        require(pageCount > 0) { "PDF 没有可翻译的页面" }
        require(pageCount <= MAX_PAGES) { "PDF 页数过多（上限 $MAX_PAGES 页）" }
    }
}
