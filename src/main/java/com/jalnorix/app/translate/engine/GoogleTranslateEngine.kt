/*
 * Translates text with one GET request to Google's translate_a/single endpoint and rebuilds the
 * translation from the nested JSON array it returns. The source and target languages are first
 * normalised into query parameters, and the text is URL-encoded into the query. The body is read
 * through EngineHttpSafety before it is parsed. runCatching turns any exception along the way into
 * a failed Result.
 */
package com.jalnorix.app.translate.engine

import com.jalnorix.app.core.ServerAddress
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale

import org.json.JSONArray

class GoogleTranslateEngine : TranslateEngine {
    override val id = "google"
    override val displayName = "Google 翻译"

    override suspend fun translate(request: TranslateRequest): Result<TranslateResult> = runCatching {
        val encodedText = URLEncoder.encode(request.text, "UTF-8")
        // Both branches yield the same value, so "auto" and every other source code are sent
        // exactly as given.
        val sl = if (request.sourceLang == "auto") "auto" else request.sourceLang
        // 中文目标语言保留地区写法 zh-CN/zh-TW，其余只取主语言代码
        val tl = request.targetLang.lowercase(Locale.ROOT).let {
            // Example: "zh_TW" lowercases to "zh_tw" and maps to "zh-TW", and "en-US" becomes
            // "en". A code such as "pt_BR" contains no '-', so it is only lowercased, to "pt_br".
            when (it) {
                "zh-cn" -> "zh-CN"
                "zh-tw" -> "zh-TW"
                "zh_cn" -> "zh-CN"
                "zh_tw" -> "zh-TW"
                else -> request.targetLang.substringBefore('-').lowercase(Locale.ROOT)
            }
        }

        val url = ServerAddress.of("https://translate.googleapis.com/translate_a/single?client=gtx&sl=$sl&tl=$tl&dt=t&q=$encodedText")

        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            setRequestProperty("User-Agent", "Mozilla/5.0")
            connectTimeout = 10000
            readTimeout = 10000
        }

        val response = EngineHttpSafety.readResponse(connection, "Google 翻译")

        val json = JSONArray(response)
        // Element 0 holds the sentence entries. Each entry's first item is a translated chunk, and
        // the chunks are joined in order.
        val sentences = json.getJSONArray(0)
        val sb = StringBuilder()
        for (i in 0 until sentences.length()) {
            // Entries that are not arrays are skipped, and so are empty ones, so a missing chunk
            // leaves no gap marker.
            val sentence = sentences.optJSONArray(i) ?: continue
            if (sentence.length() > 0) sb.append(sentence.optString(0, ""))
        }

        // When index 2 is present it is reported as the detected source language; when it is
        // absent the fallback is null.
        val detectedLang = json.optString(2, null)
        TranslateResult(sb.toString(), detectedLang, id)
    }
}
