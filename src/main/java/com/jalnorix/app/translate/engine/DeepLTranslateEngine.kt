/*
 * Calls the DeepL translate API directly, sending one text and returning its first translation
 * with the language DeepL detected. configure should run before translate, since translate reads
 * apiKey and useFree each time it is called. It uses them to pick the endpoint and build the auth
 * header. Its language mappings match those in DeepLRequestBuilder.
 */
package com.jalnorix.app.translate.engine

import com.jalnorix.app.core.ServerAddress
import com.jalnorix.app.core.JsonValuePolicy
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class DeepLTranslateEngine : TranslateEngine {
    override val id = "deepl"
    override val displayName = "DeepL"

    private var apiKey: String = ""
    /**
     * The free tier is used until configure says otherwise.
     */
    private var useFree: Boolean = true

    fun configure(
        key: String,
        free: Boolean = true,
    ) {
        apiKey = key
        useFree = free
    }

    override suspend fun translate(request: TranslateRequest): Result<TranslateResult> =
        runCatching {
            // useFree selects the free-tier host, otherwise the paid one.
            val base = ServerAddress.of(if (useFree) "https://api-free.deepl.com/v2/translate" else "https://api.deepl.com/v2/translate")
            val targetLang = mapTargetLang(request.targetLang)
            val payload =
                JSONObject().apply {
                    put("text", JSONArray().put(request.text))
                    put("target_lang", targetLang)
                    // Leaving source_lang out for auto lets DeepL detect the language, which comes
                    // back as detected_source_language.
                    if (request.sourceLang != "auto") {
                        put("source_lang", mapSourceLang(request.sourceLang))
                    }
                }

            // Connect and read timeouts are 15 s each, a quarter of the custom engine's read
            // timeout.
            val conn = (URL(base).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Authorization", "DeepL-Auth-Key $apiKey")
                setRequestProperty("Content-Type", "application/json")
                connectTimeout = 15_000
                readTimeout = 15_000
                doOutput = true
            }
            EngineHttpSafety.writeJson(conn, payload.toString())

            // A failure to connect, write or read, or a missing translations or text key, ends in
            // a failed Result through runCatching.
            val response = EngineHttpSafety.readResponse(conn, "DeepL")
            val json = JSONObject(response)
            val translations = json.getJSONArray("translations")
            val first = translations.getJSONObject(0)
            TranslateResult(
                translatedText = first.getString("text"),
                detectedLang = JsonValuePolicy.nullableString(first, "detected_source_language"),
                engine = id,
            )
        }

    /**
     * For example, "zh-tw" gives "ZH", "pt" gives "PT-BR" and "it" gives "IT".
     */
    private fun mapTargetLang(code: String): String =
        when (code.lowercase()) {
            "en" -> "EN"
            "es" -> "ES"
            "fr" -> "FR"
            "de" -> "DE"
            "pt" -> "PT-BR"
            "ru" -> "RU"
            "ja" -> "JA"
            "ko" -> "KO"
            "zh", "zh-cn", "zh-tw" -> "ZH"
            else -> code.uppercase()
        }

    /**
     * For example, "en-us" gives "EN" and "es-mx" gives "ES".
     */
    private fun mapSourceLang(code: String): String =
        when (code.lowercase()) {
            "en", "en-us", "en-gb" -> "EN"
            "pt", "pt-br", "pt-pt" -> "PT"
            "zh", "zh-cn", "zh-tw" -> "ZH"
            else -> code.substringBefore('-').uppercase()
        }
}
