/*
 * One engine class serves several model backends behind a proxy host. Each companion factory fixes
 * an engine id, a display name, a path suffix and a RequestBuilder, and the builder alone decides
 * the payload shape and how the reply is parsed. translate requires a signed-in account token. It
 * posts the builder's JSON to the base URL plus the suffix, with the token and fixed app headers.
 * It then reads the body through EngineHttpSafety and returns what the builder parses, and
 * runCatching turns any exception into a failed Result.
 */
package com.jalnorix.app.translate.engine

import com.jalnorix.app.core.ServerAddress
import com.jalnorix.app.account.AccountManager

import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID

/**
 * 沉浸式翻译模型代理引擎。
 *
 * 通过沉浸式翻译的后端代理来调用各类大模型翻译，需要有效的账号 token。
 * 支持多种模型：OpenAI, DeepSeek, Claude, Gemini, Grok, PLaMo, 智谱 (GLM), 阿里 (Qwen)。
 */
class ImtProxyEngine(
    private val engineId: String,
    private val engineName: String,
    /** API 路径后缀，如 "/openai/v1/chat/completions" */
    private val pathSuffix: String,
    /** 请求体构造策略 */
    private val requestBuilder: RequestBuilder
) : TranslateEngine {

    override val id: String = engineId
    override val displayName: String = engineName

    companion object {
        /**
         * This is a getter, so the base address is resolved through ServerAddress.of on every
         * request.
         */
        private val BASE_URL get() = ServerAddress.of("https://api2.imtedge.com")

        /**
         * Sent as the appVersion header on every request.
         */
        private const val APP_VERSION = "2.6.11"

        /**
         * Sent as the x-imt-product-line header.
         */
        private const val USAGE_SCENE = "text_side"

        /**
         * This is the only factory that sets reasoningEffort; the others pass just a model and
         * protocol.
         */
        fun openAi() = ImtProxyEngine(
            engineId = "imt_gpt",
            engineName = "OpenAI (沉浸式)",
            pathSuffix = "/openai/v1/chat/completions",
            requestBuilder = AiChatRequestBuilder(
                model = "gpt-5.6-luna",
                protocol = AiChatProtocol.OPENAI,
                reasoningEffort = "none"
            )
        )

        fun deepSeek() = ImtProxyEngine(
            engineId = "imt_deepseek",
            engineName = "DeepSeek (沉浸式)",
            pathSuffix = "/deepseek/translate",
            requestBuilder = AiChatRequestBuilder("DeepSeek-V4.1-Flash", AiChatProtocol.DEEPSEEK)
        )

        fun claude() = ImtProxyEngine(
            engineId = "imt_claude",
            engineName = "Claude Haiku 4.5 (沉浸式)",
            pathSuffix = "/claude/translate",
            requestBuilder = AiChatRequestBuilder("claude-haiku-4.5-20251001", AiChatProtocol.CLAUDE)
        )

        fun gemini() = ImtProxyEngine(
            engineId = "imt_gemini",
            engineName = "Gemini (沉浸式)",
            pathSuffix = "/gemini/translate",
            requestBuilder = AiChatRequestBuilder("gemini-3-flash-preview", AiChatProtocol.GEMINI)
        )

        fun grok() = ImtProxyEngine(
            engineId = "imt_grok",
            engineName = "Grok 4.3 (沉浸式)",
            pathSuffix = "/grok/translate",
            requestBuilder = AiChatRequestBuilder("grok-4-3", AiChatProtocol.GROK)
        )

        /**
         * PLaMo uses the shared "/unify/chat/completions" path instead of a model-specific
         * translate path.
         */
        fun plamo() = ImtProxyEngine(
            engineId = "imt_plamo",
            engineName = "PLaMo 2.2 Prime (沉浸式)",
            pathSuffix = "/unify/chat/completions",
            requestBuilder = AiChatRequestBuilder("plamo-2.2-prime", AiChatProtocol.PLAMO)
        )

        fun zhipu() = ImtProxyEngine(
            engineId = "imt_zhipu",
            engineName = "GLM-4.7 (沉浸式)",
            pathSuffix = "/bigmodel/translate",
            requestBuilder = AiChatRequestBuilder(
                model = "GLM-4.7",
                protocol = AiChatProtocol.ZHIPU
            )
        )

        fun qwen() = ImtProxyEngine(
            engineId = "imt_qwen",
            engineName = "Qwen 3.5 Plus (沉浸式)",
            pathSuffix = "/qwen/translate",
            requestBuilder = AiChatRequestBuilder("qwen3.5-plus", AiChatProtocol.QWEN)
        )
    }

    /**
     * Reported as false; translate returns only after the whole response body has been read.
     */
    override val supportsStream: Boolean = false

    /**
     * The value depends on the builder's type. Every factory here uses AiChatRequestBuilder, so
     * each reports true, but a different RequestBuilder would report false.
     */
    override val supportsGlossaryPrompt: Boolean
        get() = requestBuilder is AiChatRequestBuilder

    override suspend fun translate(request: TranslateRequest): Result<TranslateResult> = runCatching {
        val token = AccountManager.getToken()
            ?: throw IllegalStateException("未登录沉浸式翻译账号")

        // The parts are joined directly, so pathSuffix must begin with '/'.
        val url = "$BASE_URL$pathSuffix"
        val requestJson = requestBuilder.buildPayload(request)

        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("appVersion", APP_VERSION)
            setRequestProperty("platForm", "android")
            setRequestProperty("accept-language", Locale.getDefault().toLanguageTag())
            // The raw account token goes into a "token" header, not into an Authorization bearer
            // header.
            setRequestProperty("token", token)
            // A fresh random key for each translate call, so repeated requests are never sent with
            // the same key.
            setRequestProperty("idempotency-key", UUID.randomUUID().toString())
            setRequestProperty("x-imt-product-line", USAGE_SCENE)
            connectTimeout = 30000
            readTimeout = 60000
            doOutput = true
        }

        // This method inspects no status code; the reply body goes straight from readResponse to
        // the builder's parser.
        EngineHttpSafety.writeJson(connection, requestJson.toString())
        val response = EngineHttpSafety.readResponse(connection, displayName)

        requestBuilder.parseResponse(response, request)
    }
}
