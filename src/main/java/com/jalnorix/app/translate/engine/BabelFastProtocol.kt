/*
 * Builds the BabelFast request body and rebuilds the translated text from its server-sent-event
 * lines. buildPayload always sends one item with id 0, and parseStream reads only results with
 * that same id, so the two must stay in step. Every failure surfaces as IllegalStateException.
 */
package com.jalnorix.app.translate.engine

import org.json.JSONArray
import org.json.JSONObject

object BabelFastProtocol {
    fun buildPayload(request: TranslateRequest): JSONObject {
        val payload = JSONObject()
        val items = JSONArray().put(JSONObject()
            .put("id", 0)
            .put("s", JSONArray().put(JSONObject().put("k", "p").put("cnt", request.text))))
        payload.put("items", items)
        payload.put("to", request.targetLang)
        // A blank sourceLang such as "" is sent as "auto". Any other value is sent unchanged.
        val from = request.sourceLang.ifBlank { "auto" }
        payload.put("from", from)
        payload.put("rp", JSONObject().put("tp", "speed"))
        // Only entries whose non-blank source occurs in the text, ignoring case, are sent. If none
        // match, the gly key is left out.
        val usedGlossary = request.glossary.filter {
            it.source.isNotBlank() && request.text.contains(it.source, ignoreCase = true)
        }
        if (usedGlossary.isNotEmpty()) {
            val gly = JSONObject()
            val u = JSONArray()
            usedGlossary.forEach { u.put(JSONObject().put("k", it.source).put("v", it.target)) }
            payload.put("gly", gly.put("u", u))
        }
        return payload
    }

    fun parseStream(lines: Iterable<String>): String {
        var result: String? = null
        for (line in lines) {
            // Lines without the data: prefix, such as event lines, are skipped.
            if (!line.startsWith("data:")) continue
            val data = line.removePrefix("data:").trim()
            if (data.isBlank() || data == "[DONE]") continue
            val json = JSONObject(data)
            // A nonzero code or any error key stops the whole parse, even if earlier lines already
            // gave a result.
            if (json.optInt("code", 0) != 0 || json.has("error")) throw IllegalStateException("BabelFast 返回错误")
            val tr = json.optJSONArray("tr") ?: continue
            for (i in 0 until tr.length()) {
                val item = tr.optJSONObject(i) ?: continue
                if (item.optInt("id", -1) != 0) continue
                when (item.optString("k")) {
                    "ok" -> {
                        val arr = item.optJSONArray("tr") ?: throw IllegalStateException("BabelFast 返回格式无效")
                        // Segments are joined in order, so cnt "Hel" and "lo" give "Hello". A
                        // later "ok" replaces an earlier one, so the last one wins.
                        result = buildString {
                            for (j in 0 until arr.length()) {
                                val part = arr.optJSONObject(j) ?: throw IllegalStateException("BabelFast 返回格式无效")
                                if (part.optString("k") != "p" || !part.has("cnt")) throw IllegalStateException("BabelFast 返回格式无效")
                                append(part.optString("cnt"))
                            }
                        }
                    }
                    "err" -> throw IllegalStateException("BabelFast 翻译失败")
                }
            }
        }
        return result ?: throw IllegalStateException("BabelFast 未返回翻译结果")
    }
}
