/*
 * Builds DeepL JSON request bodies from a TranslateRequest and reads the first translation back
 * out of the reply. On the way in, it maps app language codes to DeepL's upper-case codes. It asks
 * for the quality_optimized model type and wraps the single text in an array.
 */
package com.jalnorix.app.translate.engine

import com.jalnorix.app.core.JsonValuePolicy
import org.json.JSONArray
import org.json.JSONObject

class DeepLRequestBuilder : RequestBuilder {
    override fun buildPayload(request: TranslateRequest): JSONObject {
        val targetLang = mapLang(request.targetLang)
        // Unlike DeepLTranslateEngine, which omits source_lang for auto, this sends the literal
        // "auto".
        val sourceLang = if (request.sourceLang != "auto") mapSourceLang(request.sourceLang) else "auto"
        return JSONObject().apply {
            put("model_type", "quality_optimized")
            put("source_lang", sourceLang)
            put("target_lang", targetLang)
            put("text", JSONArray().put(request.text))
        }
    }

    override fun parseResponse(
        body: String,
        request: TranslateRequest,
    ): TranslateResult {
        val json = JSONObject(body)
        val translations = json.getJSONArray("translations")
        val first = translations.getJSONObject(0)
        return TranslateResult(
            translatedText = first.getString("text"),
            detectedLang = JsonValuePolicy.nullableString(first, "detected_source_language"),
            engine = "deepl",
        )
    }

    /**
     * "pt" becomes "PT-BR" and every Chinese variant collapses to "ZH". Other codes are only
     * upper-cased, so "en-gb" becomes "EN-GB".
     */
    private fun mapLang(code: String): String =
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
     * Source codes drop any region: "pt-pt" gives "PT" and "fr-ca" gives "FR".
     */
    private fun mapSourceLang(code: String): String =
        when (code.lowercase()) {
            "en", "en-us", "en-gb" -> "EN"
            "pt", "pt-br", "pt-pt" -> "PT"
            "zh", "zh-cn", "zh-tw" -> "ZH"
            else -> code.substringBefore('-').uppercase()
        }
}
