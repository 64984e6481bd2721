package com.jalnorix.app.translate.engine

import com.jalnorix.app.data.CustomEngine
import kotlinx.coroutines.flow.Flow

/**
 * The user's own OpenAI key: calls `<url>/chat/completions` with a Bearer key through the same
 * OpenAI-compatible client as the custom engines. Fails until [configure] has given a key.
 */
class OpenAITranslateEngine : TranslateEngine {
    override val id = "openai"
    override val displayName = "OpenAI"
    override val supportsStream = true

    private var client: CustomApiEngine? = null

    fun configure(key: String, url: String, model: String) {
        client = CustomApiEngine(CustomEngine(name = displayName, apiKey = key, baseUrl = url, model = model))
    }

    private fun requireClient(): CustomApiEngine =
        client ?: throw IllegalStateException("$displayName 未配置 API Key")

    override suspend fun translate(request: TranslateRequest): Result<TranslateResult> =
        runCatching { requireClient() }.mapCatching { it.translate(request).getOrThrow().copy(engine = id) }

    override fun translateStream(request: TranslateRequest): Flow<String> = requireClient().translateStream(request)
}
