package com.jalnorix.app.engine

/**
 * Matches URLs against rule patterns. The `<all_urls>` value matches every
 * URL; blank patterns and patterns longer than 500 characters match nothing.
 *
 * Only `*` and `?` are treated as wildcards. All other characters are
 * matched literally, so regex syntax in a pattern is not evaluated.
 */
internal object RulePatternPolicy {

    fun matches(url: String, pattern: String): Boolean {
        if (pattern == "<all_urls>") return true
        // The length cap limits the size of the generated regex.
        if (pattern.isBlank() || pattern.length > 500) return false
        // The anchors force a match on the whole URL. `*` also spans "/" characters.
        val regex = buildString {
            append('^')
            pattern.forEach { ch ->
                when (ch) {
                    '*' -> append(".*")
                    '?' -> append('.')
                    else -> append(Regex.escape(ch.toString()))
                }
            }
            append('$')
        }
        return Regex(regex).matches(url)
    }
}
