/*
 * Builds and parses the JSON exchanged with the HY-MT translation task endpoint. buildPayload
 * wraps the request as a single segment together with the target language and task scene.
 * parseResponse turns the reply into a TranslateResult, or throws IllegalStateException with a
 * short readable message.
 */
package com.jalnorix.app.translate.engine

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object HyMtProtocol {
    @Throws(JSONException::class)
    fun buildPayload(
        request: TranslateRequest,
        usageScene: String,
        uiLanguage: String
    ): JSONObject = JSONObject().apply {
        put("task_type", usageScene)
        put("stream", false)
        put("payload", JSONObject().apply {
            put("to", request.targetLang)
            put("content_type", "plain_text")
            // The whole request text goes out as one segment with the fixed id "seg-0", so no
            // splitting happens here.
            put("segments", JSONArray().put(JSONObject().put("id", "seg-0").put("text", request.text)))
        })
        put("ui_language", uiLanguage)
    }

    fun parseResponse(body: String, request: TranslateRequest): TranslateResult {
        val root = JSONObject(body)
        val error = root.opt("error")
        // opt returns JSONObject.NULL for an explicit JSON null, so both an absent error field and
        // a null one count as no error.
        if (error != null && error != JSONObject.NULL) {
            val message = if (error is JSONObject) {
                // An object error uses "message" and falls back to "error". Any other value is
                // stringified, and the result is cut to 160 characters.
                error.optString("message").ifBlank { error.optString("error") }
            } else error.toString()
            val shortMessage = message.take(160)
            throw IllegalStateException(
                if (shortMessage.isBlank()) "HY-MT 翻译失败" else "HY-MT 翻译失败: $shortMessage"
            )
        }
        val result = root.optJSONObject("result")
        val segments = result?.optJSONArray("segments")
            ?: throw IllegalStateException("HY-MT 返回格式异常")
        val text = buildString {
            for (index in 0 until segments.length()) {
                val segment = segments.optJSONObject(index) ?: continue
                // Each segment contributes its translated_text, or its source text when that is
                // blank. Entries that are not objects are skipped.
                append(segment.optString("translated_text").ifBlank {
                    segment.optString("text")
                })
            }
        }
        // An empty segments array, or segments whose texts are all blank, raises an error instead
        // of returning an empty translation.
        if (text.isBlank()) throw IllegalStateException("HY-MT 未返回翻译内容")
        return TranslateResult(
            translatedText = text,
            detectedLang = null,
            engine = root.optString("provider_id").ifBlank { "hymt" }
        )
    }
}
