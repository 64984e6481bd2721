package com.jalnorix.app.translate.engine

/** One glossary entry: [source] in the text is to be translated as [target]. */
data class GlossaryTerm(
    val source: String,
    val target: String,
)

/** The glossary lines appended to an AI system prompt; "" when there are no terms. */
fun buildGlossaryPrompt(terms: List<GlossaryTerm>): String {
    if (terms.isEmpty()) return ""
    return terms.joinToString("\n", prefix = "术语表（原文 -> 译文，必须使用）：\n", postfix = "\n") {
        "${it.source} -> ${it.target}"
    }
}
