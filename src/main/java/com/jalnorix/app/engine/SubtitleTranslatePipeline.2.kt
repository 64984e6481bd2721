package com.jalnorix.app.engine

import java.net.URL

fun extractYouTubeCaptionUrl(watchPage: String): String? {
    // Every "baseUrl" JSON string in the page is tried. The capture accepts backslash escapes so
    // that an escaped quote does not end the match. Returns the first value that decodes and whose
    // path is exactly /api/timedtext, or null if none does.
    return Regex(""""baseUrl":"((?:\\.|[^"])*)"""")
        .findAll(watchPage)
        .mapNotNull { match -> runCatching { decodeJsonString(match.groupValues[1]) }.getOrNull() }
        .firstOrNull { url -> runCatching { URL(url).path == "/api/timedtext" }.getOrDefault(false) }
}

fun parseYouTubeTimedText(xml: String): List<SubtitleTranslatePipeline.SubtitleEntry> {
    // Tries <p> cues with t and d in milliseconds first, and t must come before d. For example,
    // t="1500" d="2000" gives a start of 1.5 s and an end of 3.5 s.
    val format3 = Regex("""<p[^>]*\bt="(\d+)"[^>]*\bd="(\d+)"[^>]*>(.*?)</p>""", RegexOption.DOT_MATCHES_ALL)
        .findAll(xml)
        .mapIndexed { index, match ->
            val start = match.groupValues[1].toLongOrNull()?.div(1000.0) ?: 0.0
            val duration = match.groupValues[2].toLongOrNull()?.div(1000.0) ?: 0.0
            SubtitleTranslatePipeline.SubtitleEntry(
                index + 1,
                SubtitleParser.secondsToSrt(start),
                SubtitleParser.secondsToSrt(start + duration),
                SubtitleParser.decodeXml(match.groupValues[3]),
            )
        }
        .toList()
    if (format3.isNotEmpty()) return format3
    // Fallback for <text> cues whose start and dur are already in seconds. Returns an empty list
    // when neither form matches.
    return Regex("""<text[^>]*start="([^"]+)"[^>]*dur="([^"]+)"[^>]*>(.*?)</text>""", RegexOption.DOT_MATCHES_ALL)
        .findAll(xml)
        .mapIndexed { index, match ->
            val start = match.groupValues[1].toDoubleOrNull() ?: 0.0
            val duration = match.groupValues[2].toDoubleOrNull() ?: 0.0
            SubtitleTranslatePipeline.SubtitleEntry(
                index + 1,
                SubtitleParser.secondsToSrt(start),
                SubtitleParser.secondsToSrt(start + duration),
                SubtitleParser.decodeXml(match.groupValues[3]),
            )
        }
        .toList()
}

private fun decodeJsonString(encoded: String): String {
    val out = StringBuilder(encoded.length)
    var index = 0
    while (index < encoded.length) {
        val char = encoded[index++]
        if (char != '\\') {
            out.append(char)
            continue
        }
        // A trailing lone backslash is rejected.
        require(index < encoded.length) { "Invalid JSON escape" }
        when (val escaped = encoded[index++]) {
            '"', '\\', '/' -> out.append(escaped)
            'b' -> out.append('\b')
            'f' -> out.append('\u000C')
            'n' -> out.append('\n')
            'r' -> out.append('\r')
            't' -> out.append('\t')
            'u' -> {
                require(index + 4 <= encoded.length) { "Invalid JSON unicode escape" }
                val code = encoded.substring(index, index + 4).toInt(16)
                out.append(code.toChar())
                index += 4
            }
            else -> error("Invalid JSON escape: $escaped")
        }
    }
    return out.toString()
}
