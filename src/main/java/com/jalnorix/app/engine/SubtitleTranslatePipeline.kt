/*
 * Turns subtitles from a local file or a web URL into entries paired with machine translations.
 * Each public entry point gets raw text or a list of SubtitleEntry objects. It checks the count
 * through SubtitleSafety and hands the list to translateEntries. That method writes each
 * translation back into the same entry objects, so the returned SubtitleResult holds the filled-in
 * list. For URLs, signed-in users first try a cached server result, and YouTube and Bilibili hosts
 * try their public caption endpoints. When those fail, the code falls back to AiSubtitleClient's
 * create-and-poll job, but only for signed-in users.
 */
package com.jalnorix.app.engine

import com.jalnorix.app.core.ServerAddress
import android.content.Context
import android.net.Uri
import com.jalnorix.app.account.AccountManager
import com.jalnorix.app.home.DocumentTextReader
import com.jalnorix.app.translate.TranslationPreferences
import com.jalnorix.app.translate.engine.EngineRegistry
import com.jalnorix.app.translate.engine.TranslateRequest
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 字幕翻译管线
 *
 * 支持 SRT/ASS/VTT 解析、YouTube/Bilibili URL 抓取，
 * 以及已登录用户走 server-side AI 字幕路径。
 */
class SubtitleTranslatePipeline(private val context: Context) {

    private companion object {
        /**
         * The same limit is passed to DocumentTextReader.readLimited at every read site: the file
         * read, downloadContent and postJson.
         */
        @Deprecated("Caps only the characters read; entries are capped by SubtitleSafety.MAX_ENTRIES")
        const val MAX_SUBTITLE_CHARS = 2_000_000
    }

    /**
     * detectFormat maps the parser's detected format onto these three names by name, so every name
     * here must also exist in SubtitleParser's format enum.
     */
    enum class Format { SRT, ASS, VTT }

    /**
     * translatedText is a var because translateEntries fills it in place from concurrent
     * coroutines. Each coroutine writes only its own entry. Since this is a data class, equality
     * and hashCode include the current translation.
     */
    data class SubtitleEntry(
        val index: Int,
        val startTime: String,
        val endTime: String,
        val originalText: String,
        var translatedText: String = ""
    )

    data class SubtitleResult(
        val entries: List<SubtitleEntry>,
        val format: Format
    )

    // ── 公开入口 ──────────────────────────────────────────────────────────────────

    suspend fun translateSubtitle(
        uri: Uri,
        onProgress: ((Int, Int) -> Unit)? = null
    ): SubtitleResult = withContext(Dispatchers.IO) {
        /**
         * A null stream from the content resolver becomes an IllegalArgumentException. Reading
         * stops at MAX_SUBTITLE_CHARS characters, so a larger file is parsed only up to that
         * point.
         */
        val raw = context.contentResolver.openInputStream(uri)?.use { stream ->
            BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { reader ->
                DocumentTextReader.readLimited(reader, MAX_SUBTITLE_CHARS)
            }
        } ?: throw IllegalArgumentException("无法读取字幕文件")

        val fmt = detectFormat(raw)
        val entries = when (fmt) {
            Format.SRT -> parseSrt(raw)
            Format.ASS -> parseAss(raw)
            Format.VTT -> parseVtt(raw)
        }
        /**
         * Translation mutates the entries in place, so the same list is returned with its
         * translations filled.
         */
        translateEntries(entries, onProgress)
        SubtitleResult(entries, fmt)
    }

    /** 导出为 SRT 文件内容。 */
    fun exportSrt(result: SubtitleResult, includeOriginal: Boolean = true): String = buildString {
        result.entries.forEach { e ->
            append("${e.index}\n")
            append("${e.startTime} --> ${e.endTime}\n")
            // When includeOriginal is true and an entry has no translation, the original text is
            // written twice, because the next line falls back to it.
            if (includeOriginal) append("${e.originalText}\n")
            val trans = e.translatedText.ifBlank { e.originalText }
            // Each block ends with an empty line, which separates SRT cues.
            append("$trans\n\n")
        }
    }

    /**
     * 从 URL 抓字幕并翻译。
     *
     * 策略：
     *  1. 已登录 → 先尝试读取缓存的 AI 字幕
     *  2. YouTube URL → 公开字幕轨；失败且已登录 → 创建 AI 字幕任务并轮询
     *  3. Bilibili URL → 公开字幕 API；失败且已登录 → 创建 AI 字幕任务并轮询
     *  4. 已登录且 URL 像视频文件 → 创建 AI 字幕任务并轮询
     *  5. 其他 URL   → 直接下载文件
     */
    suspend fun fetchAndTranslateUrl(
        url: String,
        onProgress: ((Int, Int) -> Unit)? = null
    ): SubtitleResult = withContext(Dispatchers.IO) {
        // Only the URL returned by this check is used from here on, for the cache lookup, host
        // matching and every download.
        val safeUrl = SubtitleSafety.requireHttpUrl(url)

        if (AccountManager.isLoggedIn()) {
            // runCatching turns any failure of the cache lookup into null, so a cache error falls
            // through to the normal routes instead of aborting.
            runCatching { aiSubtitleClient.fetchCached(safeUrl) }.getOrNull()?.let { cached ->
                return@withContext translateAiSubtitle(cached, onProgress)
            }
        }

        when {
            SubtitleSafety.isHost(safeUrl, "youtube.com", "youtu.be") -> {
                val publicResult = runCatching { fetchYouTube(safeUrl) }
                val publicEntries = publicResult.getOrNull()
                // fetchYouTube throws rather than returning an empty list. The isNullOrEmpty check
                // therefore mainly catches the failure case, where getOrNull gave null.
                if (!publicEntries.isNullOrEmpty()) {
                    SubtitleSafety.validateEntryCount(publicEntries.size)
                    translateEntries(publicEntries, onProgress)
                    return@withContext SubtitleResult(publicEntries, Format.SRT)
                }
                if (!AccountManager.isLoggedIn()) {
                    // For a signed-out user, the public fetch's own exception is rethrown so the
                    // caller sees the real cause, such as a missing video ID or no caption tracks.
                    throw publicResult.exceptionOrNull() ?: IllegalStateException("未找到可翻译的 YouTube 字幕")
                }
                val entries = aiSubtitleClient.createAndPoll(safeUrl)
                return@withContext translateAiSubtitle(entries, onProgress)
            }

            SubtitleSafety.isHost(safeUrl, "bilibili.com", "b23.tv") -> {
                val publicResult = runCatching { fetchBilibili(safeUrl) }
                val publicEntries = publicResult.getOrNull()
                if (!publicEntries.isNullOrEmpty()) {
                    SubtitleSafety.validateEntryCount(publicEntries.size)
                    translateEntries(publicEntries, onProgress)
                    return@withContext SubtitleResult(publicEntries, Format.SRT)
                }
                if (!AccountManager.isLoggedIn()) {
                    throw publicResult.exceptionOrNull() ?: IllegalStateException("未找到可翻译的哔哩哔哩字幕")
                }
                val entries = aiSubtitleClient.createAndPoll(safeUrl)
                return@withContext translateAiSubtitle(entries, onProgress)
            }

            // This branch runs only for hosts other than YouTube and Bilibili. A signed-out user
            // with a video URL goes to the plain download branch below.
            AccountManager.isLoggedIn() && isLikelyVideoUrl(safeUrl) -> {
                val entries = aiSubtitleClient.createAndPoll(safeUrl)
                return@withContext translateAiSubtitle(entries, onProgress)
            }

            else -> {
                val raw = downloadContent(safeUrl)
                val fmt = detectFormat(raw)
                val entries = when (fmt) {
                    Format.SRT -> parseSrt(raw)
                    Format.ASS -> parseAss(raw)
                    Format.VTT -> parseVtt(raw)
                }
                translateEntries(entries, onProgress)
                // Unlike the other branches, this one reports the detected format rather than
                // always SRT.
                SubtitleResult(entries, fmt)
            }
        }
    }

    // ── server-side AI 字幕路径 ────────────────────────────────────────────────────

    private val aiSubtitleClient = AiSubtitleClient()

    /**
     * 把 AiSubtitleClient 返回的 SubtitleData 转换成可翻译的 SubtitleResult：
     *  - items.isNotEmpty() — 直接映射，只翻译尚无译文的条目
     *  - 否则用 rawSubtitle 走本地解析
     */
    private suspend fun translateAiSubtitle(
        data: AiSubtitleClient.SubtitleData,
        onProgress: ((Int, Int) -> Unit)?,
    ): SubtitleResult {
        val entries: List<SubtitleEntry> = when {
            // Server items are renumbered from 1 in list order. Their second offsets are converted
            // to SRT timestamps. Any translation the server already supplied is kept.
            data.items.isNotEmpty() -> data.items.mapIndexed { i, item ->
                SubtitleEntry(
                    index = i + 1,
                    startTime = secondsToSrt(item.startSeconds),
                    endTime = secondsToSrt(item.endSeconds),
                    originalText = item.text,
                    translatedText = item.translation.orEmpty(),
                )
            }
            else -> {
                // With no items, a null rawSubtitle becomes an empty string and goes through the
                // same detection and parsing as a downloaded file.
                val raw = data.rawSubtitle.orEmpty()
                when (detectFormat(raw)) {
                    Format.SRT -> parseSrt(raw)
                    Format.ASS -> parseAss(raw)
                    Format.VTT -> parseVtt(raw)
                }
            }
        }
        SubtitleSafety.validateEntryCount(entries.size)
        // filter keeps references to the same SubtitleEntry objects, so translating this sublist
        // fills the entries in the full list. Progress totals count only this sublist.
        val needTranslation = entries.filter { it.translatedText.isBlank() }
        // The emptiness check is needed because translateEntries throws on an empty list. Without
        // it, a fully pre-translated result would fail.
        if (needTranslation.isNotEmpty()) {
            translateEntries(needTranslation, onProgress)
        }
        return SubtitleResult(entries, Format.SRT)
    }

    /** URL 形式近似视频文件（用于"已登录且用户给了视频 URL"分支）。 */
    private fun isLikelyVideoUrl(url: String): Boolean {
        val path = URI(url).path.lowercase(Locale.ROOT)
        return listOf(".mp4", ".m4v", ".mov", ".webm", ".m3u8").any { path.endsWith(it) }
    }

    // ── 内部辅助 ─────────────────────────────────────────────────────────────────

    private fun extractYouTubeId(url: String): String {
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return ""
        // query 参数 ?v=ID
        val v = uri.getQueryParameter("v")
        // A valid ?v= parameter wins over any path form, so /shorts/X?v=ID yields ID.
        if (v != null && v.matches(Regex("[A-Za-z0-9_-]{11}"))) return v

        val segs = uri.pathSegments
        // youtu.be/ID  or  /shorts/ID  or /embed/ID  or /live/ID
        val candidate = when {
            // For youtu.be the ID is the first path segment. For other hosts, the first segment
            // must be shorts, embed or live, and the ID is the second segment.
            uri.host?.endsWith("youtu.be") == true -> segs.firstOrNull() ?: ""
            segs.firstOrNull() in setOf("shorts", "embed", "live") -> segs.getOrNull(1) ?: ""
            else -> ""
        }
        // An empty string means no 11-character ID was found. fetchYouTube treats that as an
        // error.
        return if (candidate.matches(Regex("[A-Za-z0-9_-]{11}"))) candidate else ""
    }

    private fun downloadContent(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        return try {
            conn.connectTimeout = 15_000
            conn.readTimeout = 15_000
            conn.setRequestProperty("User-Agent", "Mozilla/5.0")
            val code = conn.responseCode
            // On an error status the error stream is still read, which may be null and then
            // becomes empty. The method then throws with the status code.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.bufferedReader()?.use { DocumentTextReader.readLimited(it, MAX_SUBTITLE_CHARS) }.orEmpty()
            if (code !in 200..299) error("字幕下载失败（HTTP $code）")
            body
        } finally {
            // disconnect runs in finally, so the connection is released whether reading succeeds
            // or error() throws.
            conn.disconnect()
        }
    }

    @Throws(IOException::class)
    private fun postJson(url: String, json: JSONObject): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        return try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 15_000
            conn.readTimeout = 15_000
            conn.setRequestProperty("Content-Type", "application/json")
            // 以 YouTube ANDROID 客户端身份发起 InnerTube 请求
            conn.setRequestProperty(
                "User-Agent",
                "com.google.android.youtube/20.10.38 (Linux; U; Android 14)"
            )
            conn.setRequestProperty("X-YouTube-Client-Name", "3")
            conn.setRequestProperty("X-YouTube-Client-Version", "20.10.38")
            // doOutput must be set before outputStream is used. Kotlin's toByteArray encodes the
            // JSON as UTF-8.
            conn.doOutput = true
            conn.outputStream.use { it.write(json.toString().toByteArray()) }

            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.bufferedReader()?.use { DocumentTextReader.readLimited(it, MAX_SUBTITLE_CHARS) }.orEmpty()
            if (code !in 200..299) error("字幕下载失败（HTTP $code）")
            body
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Format.valueOf throws IllegalArgumentException if the parser returns a name that is not SRT,
     * ASS or VTT.
     */
    private fun detectFormat(content: String): Format = Format.valueOf(SubtitleParser.detect(content).name)

    // ── VTT 解析 (WebVTT → 与 SRT 共用相同接口) ─────────────────────────────────

    private fun parseVtt(content: String): List<SubtitleEntry> =
        SubtitleParser.parseVtt(content).map { SubtitleEntry(it.index, it.startTime, it.endTime, it.text) }

    // ── YouTube / Bilibili fallback ───────────────────────────────────────────────

    private fun fetchYouTube(url: String): List<SubtitleEntry> {
        val videoId = extractYouTubeId(url)
        if (videoId.isBlank()) throw IllegalArgumentException("无法识别 YouTube 视频 ID")
        // 通过 InnerTube player 接口（ANDROID 客户端）获取字幕轨列表
        val body = postJson(
            ServerAddress.of("https://www.youtube.com/youtubei/v1/player"),
            JSONObject().apply {
                put("context", JSONObject().put("client", JSONObject().apply {
                    put("clientName", "ANDROID")
                    put("clientVersion", "20.10.38")
                    put("androidSdkVersion", 34)
                    put("hl", "en")
                }))
                put("videoId", videoId)
            }
        )
        val tracks = JSONObject(body)
            .optJSONObject("captions")
            ?.optJSONObject("playerCaptionsTracklistRenderer")
            ?.optJSONArray("captionTracks")
        // A response without the captions path yields null here, so a video with no caption data
        // and an empty track list produce the same error.
        if (tracks == null || tracks.length() == 0) {
            throw IllegalStateException("该视频没有可用字幕")
        }

        // The first track whose languageCode starts with en is chosen, for example en or en-GB.
        // Otherwise the first track is used.
        val track = (0 until tracks.length())
            .map { tracks.getJSONObject(it) }
            .firstOrNull { it.optString("languageCode").startsWith("en") }
            ?: tracks.getJSONObject(0)

        // The track's baseUrl is fetched with the plain downloader and parsed as timed-text XML.
        // An empty parse result is turned into an exception.
        return parseYouTubeTimedText(downloadContent(track.getString("baseUrl")))
            .ifEmpty { throw IllegalStateException("字幕内容为空") }
    }

    private fun fetchBilibili(url: String): List<SubtitleEntry> {
        // The page is downloaded even when the URL already contains a BV ID. The HTML is only
        // needed when the URL does not, such as a short link.
        val html = downloadContent(url)
        val bvid = Regex("BV[0-9A-Za-z]{10}").find(url)?.value
            ?: Regex("BV[0-9A-Za-z]{10}").find(html)?.value
            ?: throw IllegalArgumentException("无法识别 Bilibili BV 号")

        val videoInfo = JSONObject(downloadContent(ServerAddress.of("https://api.bilibili.com/x/web-interface/view?bvid=$bvid")))
        // Only the first page's cid is used, so multi-part videos yield subtitles for part one.
        // Missing JSON keys throw JSONException.
        val cid = videoInfo.getJSONObject("data").getJSONArray("pages").getJSONObject(0).getLong("cid")
        val playerInfo = JSONObject(downloadContent(ServerAddress.of("https://api.bilibili.com/x/player/v2?bvid=$bvid&cid=$cid")))
        val subs = playerInfo.getJSONObject("data")
            .getJSONObject("subtitle")
            .getJSONArray("subtitles")
        if (subs.length() == 0) throw IllegalStateException("该视频没有可用字幕")

        val rawUrl = subs.getJSONObject(0).getString("subtitle_url")
        // A protocol-relative address such as //host/x.json is given an https: prefix so URL can
        // open it.
        val subtitleUrl = if (rawUrl.startsWith("//")) "https:$rawUrl" else rawUrl
        // Each body item's from and to values are seconds as doubles. They become SRT timestamps,
        // and entries are numbered from 1.
        return JSONObject(downloadContent(subtitleUrl)).getJSONArray("body").let { body ->
            (0 until body.length()).map { i ->
                body.getJSONObject(i).let { item ->
                    SubtitleEntry(
                        index = i + 1,
                        startTime = secondsToSrt(item.getDouble("from")),
                        endTime = secondsToSrt(item.getDouble("to")),
                        originalText = item.getString("content")
                    )
                }
            }
        }
    }

    private fun decodeXml(value: String): String = SubtitleParser.decodeXml(value)

    private fun secondsToSrt(seconds: Double): String = SubtitleParser.secondsToSrt(seconds)

    private fun normalizeTime(value: String): String = SubtitleParser.normalizeTime(value)

    private fun parseSrt(content: String): List<SubtitleEntry> =
        SubtitleParser.parseSrt(content).map { SubtitleEntry(it.index, it.startTime, it.endTime, it.text) }

    private fun parseAss(content: String): List<SubtitleEntry> =
        SubtitleParser.parseAss(content).map { SubtitleEntry(it.index, it.startTime, it.endTime, it.text) }

    // ── 批量翻译（在 IO 线程上调用引擎）────────────────────────────────────────────

    private suspend fun translateEntries(
        entries: List<SubtitleEntry>,
        onProgress: ((Int, Int) -> Unit)?
    ) {
        // The count is validated, and the engine and languages are resolved, before the empty-list
        // check. So an empty list still reaches those calls before failing.
        SubtitleSafety.validateEntryCount(entries.size)
        val engine = EngineRegistry.getDefault(context)
        val targetLang = TranslationPreferences.getTargetLang(context)
        val sourceLang = TranslationPreferences.getSourceLangCode(context)
        if (entries.isEmpty()) error("未解析到有效字幕")

        // 每批 6 条并发翻译，批内每条最多重试 3 次
        val concurrency = 6
        // done counts finished entries across batches and is read only after each batch completes.
        val done = java.util.concurrent.atomic.AtomicInteger(0)

        // Batches run one after another, and coroutineScope waits for all six tasks before the
        // next batch starts. If one task fails, the scope cancels its siblings and rethrows, which
        // aborts the whole translation.
        entries.chunked(concurrency).forEach { batch ->
            coroutineScope {
                batch.map { entry ->
                    async {
                        val request = TranslateRequest(
                            entry.originalText,
                            sourceLang,
                            targetLang.code
                        )
                        var lastError: Throwable? = null
                        // Attempts wait 500 ms after the first failure and 1000 ms after the
                        // second, with no wait after the third. return@async ends the task on the
                        // first success.
                        repeat(3) { attempt ->
                            val result = engine.translate(request)
                            if (result.isSuccess) {
                                entry.translatedText = result.getOrThrow().translatedText
                                return@async
                            }
                            lastError = result.exceptionOrNull()
                            if (attempt < 2) delay(500L * (attempt + 1))
                        }
                        throw lastError ?: IllegalStateException("字幕翻译失败")
                    }
                }.awaitAll()
            }
            val n = done.addAndGet(batch.size)
            // The first argument is one less than the finished count. With 14 entries, the calls
            // are (5, 14), (11, 14) and (13, 14).
            onProgress?.invoke(n - 1, entries.size)
        }
    }
}

/**
 * Finds quoted baseUrl values in a page's embedded JSON, allowing escaped quotes inside them. It
 * returns the first value that decodes and whose URL path is exactly /api/timedtext. Values that
 * fail to decode or parse are skipped, and it returns null when none match.
 */
fun extractYouTubeCaptionUrl(watchPage: String): String? {
    return Regex(""""baseUrl":"((?:\\.|[^"])*)"""")
        .findAll(watchPage)
        .mapNotNull { match -> runCatching { decodeJsonString(match.groupValues[1]) }.getOrNull() }
        .firstOrNull { url -> runCatching { URL(url).path == "/api/timedtext" }.getOrDefault(false) }
}

fun parseYouTubeTimedText(xml: String): List<SubtitleTranslatePipeline.SubtitleEntry> {
    // Format 3 gives t and d in milliseconds, and the pattern expects t to appear before d in the
    // tag. For example, t="1500" d="2000" becomes 1.5 s to 3.5 s.
    val format3 = Regex("""<p[^>]*\bt="(\d+)"[^>]*\bd="(\d+)"[^>]*>(.*?)</p>""", RegexOption.DOT_MATCHES_ALL)
        .findAll(xml)
        .mapIndexed { index, match ->
            val start = match.groupValues[1].toLongOrNull()?.div(1000.0) ?: 0.0
            // A value that is not a number becomes 0.0, so a cue with a bad start begins at zero
            // instead of being dropped.
            val duration = match.groupValues[2].toLongOrNull()?.div(1000.0) ?: 0.0
            SubtitleTranslatePipeline.SubtitleEntry(
                index + 1,
                SubtitleParser.secondsToSrt(start),
                SubtitleParser.secondsToSrt(start + duration),
                SubtitleParser.decodeXml(match.groupValues[3]),
            )
        }
        .toList()
    // The older text form is tried only when no format 3 paragraphs matched at all.
    if (format3.isNotEmpty()) return format3
    // This form gives start and dur in decimal seconds. The lazy group with DOT_MATCHES_ALL takes
    // each cue's text up to its own closing tag, even across line breaks.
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
        // A trailing lone backslash is rejected rather than dropped.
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
