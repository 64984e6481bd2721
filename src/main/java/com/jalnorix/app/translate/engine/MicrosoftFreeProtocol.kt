/*
 * Builds the request URL and the JSON body for an HTTP translation endpoint, then parses its reply
 * into the translated text and an optional detected language. A caller uses endpoint and payload
 * to send a request, then passes the response body to parse.
 */
package com.jalnorix.app.translate.engine

import com.jalnorix.app.core.ServerAddress
import java.net.URLEncoder

import org.json.JSONArray

internal object MicrosoftFreeProtocol {
    private val ENDPOINT get() = ServerAddress.of("https://edge.microsoft.com/translate/translatetext")

    data class Parsed(val translatedText: String, val detectedLanguage: String?)

    fun endpoint(targetLanguage: String): String {
        // Underscores become hyphens and Chinese locale codes collapse to script tags, so zh_TW
        // gives zh-Hant. Other codes keep their original case.
        val to = when (targetLanguage.replace('_', '-').lowercase()) {
            "zh-cn", "zh-hans", "zh-sg" -> "zh-Hans"
            "zh-hant", "zh-hk", "zh-mo", "zh-tw" -> "zh-Hant"
            else -> targetLanguage.replace('_', '-')
        }
        return "$ENDPOINT?isEnterpriseClient=false&to=${URLEncoder.encode(to, "UTF-8")}"
    }

    fun payload(text: String): String = JSONArray().put(text).toString()

    fun parse(body: String): Parsed {
        // The reply must be an array whose first object holds translations[0].text. A missing
        // object or blank text throws, and a missing detectedLanguage just gives null.
        val item = JSONArray(body).optJSONObject(0)
            ?: throw IllegalStateException("微软翻译返回格式异常")
        val translation = item.optJSONArray("translations")?.optJSONObject(0)
        val translatedText = translation?.optString("text")?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("微软翻译返回空结果")
        val detected = item.optJSONObject("detectedLanguage")?.optString("language")?.takeIf { it.isNotBlank() }
        return Parsed(translatedText, detected)
    }
}
