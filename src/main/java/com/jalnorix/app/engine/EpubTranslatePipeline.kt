/*
 * Reads an EPUB through the content resolver, picks out the HTML entries that contain paragraph
 * elements, translates each paragraph with the default engine, and builds bilingual HTML with each
 * translation placed after its source paragraph. translateEpub scans the archive twice, first for
 * chapters and then for the OPF title, and then translates chapter by chapter. Results are stored
 * in each Chapter's mutable bilingualHtml field. exportBilingualEpub is meant to run afterwards
 * with the same source URI: it streams the original archive through EpubArchiveWriter and replaces
 * only the chapters that received bilingual HTML.
 */
package com.jalnorix.app.engine

import android.content.Context
import android.net.Uri
import android.text.Html
import android.text.TextUtils
import com.jalnorix.app.translate.TranslationPreferences
import com.jalnorix.app.translate.engine.EngineRegistry
import com.jalnorix.app.translate.engine.TranslateEngine
import com.jalnorix.app.translate.engine.TranslateRequest
import java.io.File
import java.util.zip.ZipInputStream
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

/**
 * EPUB 翻译→双语注入→重打包管线。
 * 从原文 EPUB 中提取 HTML 章节，逐段翻译，注入双语标记，重打包为双语 EPUB。
 */
class EpubTranslatePipeline(private val context: Context) {

    private companion object {
        // Only <p> or <p attrs…> opens a match, not <pre>, <param> or another tag starting with p.
        val PARAGRAPH_REGEX = Regex("<p(?:\\s[^>]*)?>(.*?)</p>", RegexOption.DOT_MATCHES_ALL)
        /**
         * Same pattern as PARAGRAPH_REGEX but with the attributes captured, so it matches at the
         * same places in the same order; injectBilingual relies on this to pair the nth match with
         * the nth translation.
         */
        val PARAGRAPH_WITH_ATTRIBUTES_REGEX = Regex("<p(\\s[^>]*)?>(.*?)</p>", RegexOption.DOT_MATCHES_ALL)
    }

    data class EpubResult(val chapters: List<Chapter>, val title: String)
    /**
     * bilingualHtml stays empty until translateChapters fills it; an empty value makes
     * exportBilingualEpub keep the original entry unchanged.
     */
    data class Chapter(val path: String, val originalHtml: String, var bilingualHtml: String = "")

    suspend fun translateEpub(uri: Uri, onProgress: ((Int, Int) -> Unit)? = null): EpubResult = withContext(Dispatchers.IO) {
        val chapters = extractChapters(uri)
        if (chapters.isEmpty()) throw IllegalArgumentException("EPUB 中未找到可翻译的 HTML 章节")
        val title = extractTitle(uri)
        translateChapters(chapters, onProgress)
        EpubResult(chapters, title)
    }

    suspend fun exportBilingualEpub(sourceUri: Uri, result: EpubResult, outputFile: File) {
        withContext(Dispatchers.IO) {
            val input = context.contentResolver.openInputStream(sourceUri)
                ?: throw IllegalArgumentException("无法读取原始 EPUB")
            try {
                // Keys are zip entry paths as read during extraction, so the writer can swap
                // entries by name; chapters with empty bilingualHtml are left out of the map.
                val replacements = result.chapters.mapNotNull { chapter ->
                    chapter.bilingualHtml.takeIf { it.isNotEmpty() }?.let { chapter.path to it.toByteArray(Charsets.UTF_8) }
                }.toMap()
                input.use { stream ->
                    outputFile.outputStream().use { output -> EpubArchiveWriter.write(stream, replacements, output) }
                }
            } catch (t: Throwable) {
                // Removes the partial output on any failure, including coroutine cancellation,
                // before rethrowing.
                outputFile.delete()
                throw t
            }
        }
    }

    private fun extractChapters(uri: Uri): List<Chapter> {
        val chapters = mutableListOf<Chapter>()
        val input = context.contentResolver.openInputStream(uri)
            ?: throw IllegalArgumentException("无法读取 EPUB")
        input.use { stream ->
            ZipInputStream(stream).use { zipIn ->
                val expandedBudget = EpubSafety.ExpandedBudget()
                var entryCount = 0
                var entry = zipIn.nextEntry
                while (entry != null) {
                    entryCount++
                    if (entryCount > 2000) throw IllegalArgumentException("EPUB 文件条目过多")
                    EpubSafety.validateEntryName(entry.name)
                    if (entry.name.isHtmlEntry()) {
                        val bytes = EpubSafety.readEntry(zipIn)
                        // Only HTML entries are read here, so only their expanded sizes count
                        // against the budget.
                        expandedBudget.add(bytes.size)
                        val html = String(bytes, Charsets.UTF_8)
                        // Chapters without any paragraph match are skipped. The 300 cap counts
                        // only kept chapters, so the 301st matching chapter throws.
                        if (PARAGRAPH_REGEX.containsMatchIn(html)) {
                            if (chapters.size >= 300) throw IllegalArgumentException("EPUB 章节过多（上限 300 章）")
                            chapters.add(Chapter(entry.name, html))
                        }
                    }
                    entry = zipIn.nextEntry
                }
            }
        }
        return chapters
    }

    private fun extractTitle(uri: Uri): String {
        val input = context.contentResolver.openInputStream(uri) ?: return "未知标题"
        input.use { stream ->
            ZipInputStream(stream).use { zipIn ->
                var entry = zipIn.nextEntry
                var entryCount = 0
                while (entry != null) {
                    entryCount++
                    if (entryCount > 2000) throw IllegalArgumentException("EPUB 文件条目过多")
                    EpubSafety.validateEntryName(entry.name)
                    if (entry.name.endsWith(".opf")) {
                        val opf = String(EpubSafety.readEntry(zipIn), Charsets.UTF_8)
                        // Returns the first single-line title in the first OPF that has one, as
                        // raw text without entity decoding; if an OPF has no match, scanning
                        // continues.
                        Regex("<dc:title>(.+?)</dc:title>").find(opf)?.let { return it.groupValues[1] }
                    }
                    entry = zipIn.nextEntry
                }
            }
        }
        return "未知标题"
    }

    private fun String.isHtmlEntry(): Boolean {
        val lower = lowercase()
        return lower.endsWith(".xhtml") || lower.endsWith(".html") || lower.endsWith(".htm")
    }

    private suspend fun translateChapters(chapters: List<Chapter>, onProgress: ((Int, Int) -> Unit)?) {
        val engine = EngineRegistry.getDefault(context)
        val target = TranslationPreferences.getTargetLang(context)
        val sourceLang = TranslationPreferences.getSourceLangCode(context)
        // Chapters are handled one after another, so this caps concurrent engine calls at 4 within
        // the current chapter.
        val chapterSemaphore = Semaphore(4)

        for ((idx, chapter) in chapters.withIndex()) {
            // Index is zero-based and reported before the chapter starts; for 3 chapters the calls
            // are (0,3), (1,3) and (2,3), with no final (3,3).
            onProgress?.invoke(idx, chapters.size)
            val paragraphs = extractParagraphs(chapter.originalHtml)
            // If any paragraph still fails after its retries, coroutineScope cancels the sibling
            // requests and the exception propagates out of translateEpub.
            val translations = coroutineScope {
                paragraphs.map { paragraph ->
                    async {
                        // Blank paragraphs bypass the semaphore and the engine; injectBilingual
                        // later leaves them untranslated.
                        if (paragraph.isBlank()) return@async paragraph
                        chapterSemaphore.acquire()
                        try {
                            val request = TranslateRequest(paragraph, sourceLang, target.code)
                            translateParagraphWithRetry(engine, request)
                        } finally {
                            chapterSemaphore.release()
                        }
                    }
                }.awaitAll()
            }
            chapter.bilingualHtml = injectBilingual(chapter.originalHtml, paragraphs, translations)
        }
    }

    private fun extractParagraphs(html: String): List<String> {
        return PARAGRAPH_REGEX.findAll(html).map { match ->
            val raw = match.groupValues[1]
            // Converts the inner markup to plain text, which strips tags and decodes entities, so
            // the engine receives text rather than HTML.
            Html.fromHtml(raw, Html.FROM_HTML_MODE_LEGACY).toString().trim()
        }.toList()
    }

    private fun injectBilingual(html: String, paragraphs: List<String>, translations: List<String>): String {
        var index = 0
        return PARAGRAPH_WITH_ATTRIBUTES_REGEX.replace(html) { match ->
            val idx = index++
            val translated = translations.getOrNull(idx).orEmpty()
            // Keeps the original paragraph when either side is blank; getOrNull guards against a
            // count mismatch between the two regex passes.
            if (translated.isBlank() || paragraphs.getOrNull(idx).isNullOrBlank()) return@replace match.value
            // The translation is plain text inserted into markup, so characters such as < and &
            // must be escaped.
            val escaped = TextUtils.htmlEncode(translated)
            "${match.value}\n<p class=\"immersive-translate-bilingual\">$escaped</p>"
        }
    }

    /**
     * Makes up to 3 attempts, with a 400 ms pause after the first and 1000 ms after the second. A
     * null or whitespace-only result counts as a failure, and the last error becomes the cause of
     * the final exception.
     */
    private suspend fun translateParagraphWithRetry(engine: TranslateEngine, request: TranslateRequest): String {
        var lastError: Throwable? = null
        repeat(3) { attempt ->
            val result = engine.translate(request)
            val translated = result.getOrNull()?.translatedText?.trim()
            if (!translated.isNullOrEmpty()) return translated
            lastError = result.exceptionOrNull() ?: IllegalStateException("翻译服务返回空结果")
            if (attempt < 2) delay(if (attempt == 0) 400L else 1000L)
        }
        throw IllegalStateException("章节翻译失败，请检查网络后重试", lastError)
    }
}
