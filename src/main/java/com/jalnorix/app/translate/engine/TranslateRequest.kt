/*
 * Input to any TranslateEngine, defaulting to auto-detected source into zh-CN.
 */
package com.jalnorix.app.translate.engine

data class TranslateRequest(
    val text: String,
    val sourceLang: String = "auto",
    val targetLang: String = "zh-CN",
    /** 可为空列表。 */
    val glossary: List<GlossaryTerm> = emptyList(),
)
