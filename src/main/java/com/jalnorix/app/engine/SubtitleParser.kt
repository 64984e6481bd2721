/*
 * Turns subtitle text into entries with times in HH:MM:SS,mmm form. parse calls detect and hands
 * the text to one of three parsers. Each parser splits the text into cues, skips cues that are
 * malformed or have no text, and passes start and end times through normalizeTime. VTT text also
 * goes through cleanMarkup.
 */
package com.jalnorix.app.engine

import java.util.Locale

object SubtitleParser {
    data class Entry(val index: Int, val startTime: String, val endTime: String, val text: String)
    enum class Format { SRT, ASS, VTT }

    fun detect(content: String): Format = when {
        // The ASS check runs first, so a file with a WEBVTT header and any line starting with
        // "Dialogue:" is parsed as ASS. Anything that is neither ASS nor VTT falls through to SRT.
        content.contains("[Script Info]") || content.lineSequence().any { it.startsWith("Dialogue:") } -> Format.ASS
        content.trimStart('\uFEFF').startsWith("WEBVTT") -> Format.VTT
        else -> Format.SRT
    }

    fun parse(content: String): Pair<Format, List<Entry>> {
        val format = detect(content)
        val entries = when (format) {
            Format.SRT -> parseSrt(content)
            Format.VTT -> parseVtt(content)
            Format.ASS -> parseAss(content)
        }
        return format to entries
    }

    fun parseSrt(content: String): List<Entry> {
        val entries = mutableListOf<Entry>()
        content
            .removePrefix("\uFEFF")
            .trim()
            .split(Regex("""\r?\n\s*\r?\n"""))
            .forEach { block ->
                val lines = block.trim().lines().map { it.trimEnd(' ', '\t', '\r') }
                val timeIndex = lines.indexOfFirst { it.contains("-->") }
                // Skips blocks with no time line (-1) and blocks where the time line is the last
                // line, since those have no text lines.
                if (timeIndex !in 0 until lines.lastIndex) return@forEach
                val time = lines[timeIndex].split("-->")
                if (time.size != 2) return@forEach
                val text = lines.drop(timeIndex + 1).joinToString("\n").trim()
                if (text.isEmpty()) return@forEach
                // Falls back to the running position when the block has no numeric counter
                val index = lines.firstOrNull()?.trim()?.toIntOrNull() ?: (entries.size + 1)
                entries.add(Entry(index, normalizeTime(time[0]), normalizeTime(time[1]), text))
            }
        return entries
    }

    fun parseVtt(content: String): List<Entry> {
        val entries = mutableListOf<Entry>()
        content
            .removePrefix("\uFEFF")
            .replace(Regex("^WEBVTT.*"), "")
            .trim()
            .split(Regex("""\r?\n\s*\r?\n"""))
            .forEach { block ->
                val lines = block.lines().filter { it.isNotBlank() }
                val timeIndex = lines.indexOfFirst { it.contains("-->") }
                if (timeIndex < 0) return@forEach
                val time = lines[timeIndex].split("-->")
                if (time.size != 2) return@forEach
                val text = cleanMarkup(lines.drop(timeIndex + 1).joinToString("\n"))
                if (text.isEmpty()) return@forEach
                // VTT end times can be followed by cue settings, so only the first token after
                // "-->" is kept. For example, "00:05.000 align:start" becomes "00:00:05,000".
                entries.add(
                    Entry(entries.size + 1, normalizeTime(time[0]), normalizeTime(time[1].trim().substringBefore(' ')), text)
                )
            }
        return entries
    }

    fun parseAss(content: String): List<Entry> = content
        .lineSequence()
        .filter { it.startsWith("Dialogue:") }
        .mapNotNull { line ->
            val parts = line.removePrefix("Dialogue:").split(",", limit = 10)
            if (parts.size < 10) return@mapNotNull null
            val text = parts[9]
                .replace("\\N", "\n")
                .replace(Regex("""\{[^}]*\}"""), "")
                .trim()
            // The 0 index is a placeholder. mapIndexed then numbers the kept lines from 1 in file
            // order.
            Entry(0, normalizeTime(parts[1]), normalizeTime(parts[2]), text)
        }
        .mapIndexed { index, entry -> entry.copy(index = index + 1) }
        .toList()

    /**
     * Example: "01:02.5" becomes "01:02,5", which splits into [01, 02]. An hour "0" is prepended,
     * giving "00:01:02,500". Fractions longer than three digits are cut to three. Input that does
     * not split into two or three parts is returned only compacted.
     */
    fun normalizeTime(value: String): String {
        val compact = value.trim().substringBefore(' ').replace('.', ',')
        val split = compact.substringBefore(',').split(':').toMutableList()
        if (split.size == 2) split.add(0, "0")
        if (split.size != 3) return compact
        return split.joinToString(":") { it.padStart(2, '0') } +
            "," + compact.substringAfter(',', "").padEnd(3, '0').take(3)
    }

    fun secondsToSrt(seconds: Double): String {
        // The fraction is truncated, not rounded, and negative input becomes 0. For example,
        // 3725.5 gives 3725500 ms, which formats as "01:02:05,500".
        val millis = (seconds * 1000).toLong().coerceAtLeast(0)
        return String.format(
            Locale.US,
            "%02d:%02d:%02d,%03d",
            millis / 3_600_000,
            millis / 60_000 % 60,
            millis / 1000 % 60,
            millis % 1000
        )
    }

    fun decodeXml(value: String): String = cleanMarkup(value)

    /**
     * <br> is turned into a newline before the final step removes all other tags. Numeric entities
     * with an invalid code point are dropped.
     */
    private fun cleanMarkup(value: String): String = value
        .replace(Regex("""<br\s*/?>""", RegexOption.IGNORE_CASE), "\n")
        .replace("&amp;", "&")
        .replace("&quot;", "\"")
        .replace("&#39;", "'")
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace(Regex("&#(\\d+);")) { match ->
            match.groupValues[1].toIntOrNull()
                ?.takeIf { Character.isValidCodePoint(it) }
                ?.let { String(Character.toChars(it)) }
                ?: ""
        }
        .replace(Regex("<[^>]*>"), "")
        .trim()
}
