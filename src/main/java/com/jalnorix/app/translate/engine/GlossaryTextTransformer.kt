package com.jalnorix.app.translate.engine

object GlossaryTextTransformer {

    data class ProtectedText(
        val text: String,
        private val replacements: List<Pair<String, String>>
    ) {
        fun restore(translated: String): String {
            var output = translated
            replacements.forEach { (placeholder, target) ->
                output = output.replace(placeholder, target, ignoreCase = true)
            }
            return output
        }
    }

    // Longest terms first so shorter terms don't break up longer matches.
    fun protect(text: String, terms: List<GlossaryTerm>): ProtectedText {
        var output = text
        val replacements = mutableListOf<Pair<String, String>>()
        terms
            .sortedByDescending { it.source.length }
            .forEachIndexed { index, term ->
                if (!output.contains(term.source, ignoreCase = true)) return@forEachIndexed
                // The index is the term's position after sorting, so each placeholder is unique,
                // e.g. "abc" then "ab" give _0_ and _1_.
                val placeholder = "__NT_GLOSSARY_${index}__"
                output = output.replace(term.source, placeholder, ignoreCase = true)
                replacements += placeholder to term.target
            }
        return ProtectedText(output, replacements)
    }

    fun enforce(text: String, terms: List<GlossaryTerm>): String {
        var output = text
        terms.sortedByDescending { it.source.length }.forEach { term ->
            output = output.replace(term.source, term.target, ignoreCase = true)
        }
        return output
    }
}
