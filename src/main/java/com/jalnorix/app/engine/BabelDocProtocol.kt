package com.jalnorix.app.engine

import org.json.JSONObject

object BabelDocProtocol {
    /**
     * A response with no code field counts as success; both 0 and 200 are accepted. Example: code
     * 4001 with message "x" throws "创建 BabelDOC 任务失败（4001）: x".
     */
    fun requireSuccess(response: JSONObject, operation: String) {
        if (!response.has("code")) return
        val code = response.optInt("code", -1)
        if (code == 0 || code == 200) return
        val message = response.optString("message").ifBlank { response.optString("msg") }.take(160)
        throw IllegalStateException("${operation}失败（$code）${if (message.isBlank()) "" else ": $message"}")
    }

    /** The "data" object of a response; anything else there throws "<what>格式异常". */
    fun requireDataObject(response: JSONObject, what: String): JSONObject =
        response.optJSONObject("data") ?: throw IllegalStateException("${what}格式异常")

    /** A non-blank string (or a number, read as text) in "data", trimmed, such as a task id. */
    fun requireDataString(response: JSONObject, what: String): String {
        val value = when (val data = response.opt("data")) {
            is String -> data.trim()
            is Number -> data.toString()
            else -> ""
        }
        if (value.isEmpty()) throw IllegalStateException("${what}格式异常")
        return value
    }

    /** The create-task body: the uploaded object, its display name, the target language and the idempotency key. */
    fun createTaskPayload(objectKey: String, fileName: String, targetLanguage: String, key: String): JSONObject =
        JSONObject()
            .put("objectKey", objectKey)
            .put("fileName", fileName)
            .put("targetLanguage", targetLanguage)
            .put("idempotencyKey", key)
}
