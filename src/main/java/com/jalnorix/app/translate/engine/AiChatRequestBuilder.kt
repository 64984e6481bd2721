/*
 * Turns a TranslateRequest into a chat-completion JSON body and reads the translation back out of
 * a chat-style reply. buildPayload fills both prompt templates with the target language name from
 * langCodeToName and puts a source-language sentence before the system prompt and the glossary
 * prompt after it. It then adds sampling fields chosen by the constructor's protocol.
 * parseResponse expects the OpenAI-compatible reply shape for every protocol.
 */
package com.jalnorix.app.translate.engine

import org.json.JSONArray
import org.json.JSONObject

class AiChatRequestBuilder(
    private val model: String,
    private val protocol: AiChatProtocol = AiChatProtocol.OPENAI,
    // 仅 OPENAI 协议使用：reasoning_effort 推理力度，默认 none。
    private val reasoningEffort: String = "none"
) : RequestBuilder {

    /**
     * trimIndent drops the blank first and last lines and turns the whitespace-only line into an
     * empty one, so the filled template ends with a newline and the appended glossary text starts
     * on its own line.
     */
    private val systemPromptTemplate = """
        你是 #lang 的专业母语译者。将输入翻译为 #lang，仅输出译文。

        规则：
        1) 不要解释/前缀/引号/代码块
        2) 段落、换行、空格、格式与原文一致；已为 #lang 则原样返回
        3) 含 HTML：仅翻译文本，标签与属性不变、成对、不可增删移动
        4) 专有名词/代码/URL/路径保留原文
        
    """.trimIndent()

    private val userPromptTemplate = "翻译为 #lang（仅输出译文内容）：\n\n#text"

    /**
     * Example: sourceLang "en" and targetLang "ZH-CN" give a system prompt that starts with "源语言为
     * English。" and then the template with 简体中文 in place of #lang. With sourceLang "auto" no
     * sentence is added.
     */
    override fun buildPayload(request: TranslateRequest): JSONObject {
        val targetLangName = langCodeToName(request.targetLang)

        // 术语表提示追加在系统提示词末尾；不论源语言是否已知，该段一律保留。
        val sourceLangHint = if (request.sourceLang == "auto") "" else "源语言为 ${langCodeToName(request.sourceLang)}。"
        val glossaryText = buildGlossaryPrompt(request.glossary)

        val systemPrompt =
            sourceLangHint + systemPromptTemplate.replace("#lang", targetLangName) + glossaryText
        // #lang is replaced before #text, so a literal "#lang" inside the user's text is left as
        // written and is not turned into the language name.
        val userContent = userPromptTemplate
            .replace("#lang", targetLangName)
            .replace("#text", request.text)

        val messages = JSONArray()
            .put(JSONObject().put("role", "system").put("content", systemPrompt))
            .put(JSONObject().put("role", "user").put("content", userContent))

        return JSONObject()
            .put("model", model)
            .put("messages", messages)
            .apply {
                // 各协议的请求参数差异：
                // - OpenAI：只发送 reasoning_effort。
                // - 其余协议发送 temperature=0 降低随机性；CLAUDE 另加 max_token，
                //   GEMINI 另加 generationConfig 与 safetySettings。
                when (protocol) {
                    // reasoningEffort is passed through without any check, and no other protocol
                    // reads it.
                    AiChatProtocol.OPENAI -> put("reasoning_effort", reasoningEffort)
                    AiChatProtocol.DEEPSEEK, AiChatProtocol.GROK -> put("temperature", 0)
                    // thinking=disabled 关闭思考，temperature=0 降低随机性
                    AiChatProtocol.ZHIPU -> put("temperature", 0).put(
                        "thinking", JSONObject().put("type", "disabled")
                    )
                    // enable_thinking=false 关闭思考；temperature=0 降低随机性
                    AiChatProtocol.QWEN -> put("enable_thinking", false).put("temperature", 0)
                    // temperature=0 降低随机性
                    AiChatProtocol.PLAMO -> put("temperature", 0)
                    AiChatProtocol.CLAUDE -> put("max_token", 2048).put("temperature", 0)
                    AiChatProtocol.GEMINI -> put("temperature", 0).put(
                        "generationConfig", JSONObject()
                        .put("temperature", 0)
                        .put("topK", 1)
                        .put("topP", 1)
                        .put("maxOutputTokens", 4096)
                        .put("stopSequences", JSONArray())
                        .put("thinkingConfig", JSONObject().put("thinkingLevel", "minimal"))
                    ).put("safetySettings", JSONArray().apply {
                        listOf(
                            "HARM_CATEGORY_HARASSMENT",
                            "HARM_CATEGORY_HATE_SPEECH",
                            "HARM_CATEGORY_SEXUALLY_EXPLICIT",
                            "HARM_CATEGORY_DANGEROUS_CONTENT"
                        ).forEach {
                            // Each of the four listed categories gets its own entry with threshold
                            // BLOCK_NONE.
                            put(JSONObject().put("category", it).put("threshold", "BLOCK_NONE"))
                        }
                    })
                }
            }
    }

    /**
     * org.json getters throw JSONException when choices, message or content is missing or choices
     * is empty. trim removes whitespace and newlines around the reply.
     */
    override fun parseResponse(body: String, request: TranslateRequest): TranslateResult {
        // OpenAI 兼容响应：choices[0].message.content
        val json = JSONObject(body)
        val translated = json.getJSONArray("choices")
            .getJSONObject(0)
            .getJSONObject("message")
            .getString("content")
            .trim()
        return TranslateResult(translated, null, model)
    }

    /**
     * Matching ignores case. Codes outside the list, for example "it", pass through unchanged and
     * appear as written in the prompts.
     */
    private fun langCodeToName(code: String): String = when (code.lowercase()) {
        "zh", "zh-cn" -> "简体中文"
        "zh-tw" -> "繁体中文"
        "en" -> "English"
        "ja" -> "日本語"
        "ko" -> "한국어"
        "fr" -> "Français"
        "de" -> "Deutsch"
        "es" -> "Español"
        "ru" -> "Русский"
        "pt" -> "Português"
        else -> code
    }
}
