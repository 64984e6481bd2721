/*
 * Contract for a translation backend: a one-shot suspend call wrapped in Result, with opt-in
 * streaming and glossary support that default to off.
 */
package com.jalnorix.app.translate.engine

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

interface TranslateEngine {
    val id: String
    val displayName: String

    /** 全局术语表是否会渗入 prompt。默认 false。 */
    val supportsGlossaryPrompt: Boolean get() = false

    /**
     * No default body, so even streaming engines must implement this one-shot path.
     */
    suspend fun translate(request: TranslateRequest): Result<TranslateResult>

    /** 是否支持流式输出。默认 false。 */
    val supportsStream: Boolean get() = false

    /** 流式翻译：增量发出文本片段。默认不发出。 */
    fun translateStream(request: TranslateRequest): Flow<String> = flowOf()
}
