package com.jalnorix.app.translate.engine

/** AI 对话补全引擎使用的协议。 */
enum class AiChatProtocol {
    /**
     * Only picks which extra fields AiChatRequestBuilder adds; every protocol shares the same
     * messages payload.
     */
    OPENAI,   // 默认，发送 reasoning_effort 参数
    DEEPSEEK, // 发送 temperature 参数
    CLAUDE,   // 发送 max_token 与 temperature 参数
    GEMINI,   // 发送 temperature、generationConfig 与 safetySettings
    GROK,     // 发送 temperature 参数
    PLAMO,    // 发送 temperature 参数
    ZHIPU,    // 发送 temperature 与 thinking 参数
    QWEN      // 发送 enable_thinking=false 与 temperature 参数
}
