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

    // Longest terms first so shorter terms don't break up longer matches. One pass over the text,
    // so an inserted placeholder is never matched by a later, shorter term.
    fun protect(text: String, terms: List<GlossaryTerm>): ProtectedText {
        val replacements = mutableListOf<Pair<String, String>>()
        val sorted = terms.sortedByDescending { it.source.length }
        val pattern = Regex(sorted.joinToString("|") { Regex.escape(it.source) }, RegexOption.IGNORE_CASE)
        val output = pattern.replace(text) { match ->
            val index = sorted.indexOfFirst { it.source.equals(match.value, ignoreCase = true) }
            if (index < 0) return@replace match.value
            // The index is the term's position after sorting, so each placeholder is unique,
            // e.g. "abc" then "ab" give _0_ and _1_.
            val placeholder = "__NT_GLOSSARY_${index}__"
            if (replacements.none { it.first == placeholder }) replacements += placeholder to sorted[index].target
            placeholder
        }
        return ProtectedText(output, replacements)
    }

    // One pass, longest first: a term's target already in the text stays, only a bare source
    // becomes its target, so a target holding its source is not replaced again.
    fun enforce(text: String, terms: List<GlossaryTerm>): String {
        val alternatives = (terms.map { it.target } + terms.map { it.source }).sortedByDescending { it.length }
        val pattern = Regex(alternatives.joinToString("|") { Regex.escape(it) }, RegexOption.IGNORE_CASE)
        return pattern.replace(text) { match ->
            if (terms.any { it.target.equals(match.value, ignoreCase = true) }) match.value
            else terms.firstOrNull { it.source.equals(match.value, ignoreCase = true) }?.target ?: match.value
        }
    }
}
