/*
 * Wraps a JSON-over-HTTP account backend for logins, user info, device reporting, logout, orders,
 * sync data and novice-task rewards. Each public method builds a JSONObject body or a query map
 * and passes it to the private post, get or delete helper. Each helper opens a fresh
 * HttpURLConnection with the shared headers and hands it to readResponse. readResponse always
 * disconnects, and it turns any non-2xx status into an exception. Callers then read fields from
 * the "data" object. Only some of them also run ensureApiSuccess on the code inside the body.
 */
package com.jalnorix.app.account

import com.jalnorix.app.core.ServerAddress
import com.jalnorix.app.core.JsonValuePolicy
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject

/**
 * 浸力沉浸式翻译 API 客户端
 * 后端地址 https://api2.immersivetranslate.com
 *
 * 接口列表：
 * - 邮箱登录：POST /v1/user-account/web-login
 * - 手机登录：POST /v1/user-account/register-phone
 * - 获取OAuth登录URL：POST /v1/user-account/get-web-login-url
 * - 获取用户信息：GET /v1/user
 * - 报告设备信息：POST /v1/user/device-info
 * - 退出登录：DELETE /v1/user/logout
 * - 创建订单：POST /v1/subscription/create-order
 */
object ImtApiClient {

    /**
     * This is a getter, so ServerAddress.of runs again on every request rather than once.
     */
    private val BASE_URL get() = ServerAddress.of("https://api2.immersivetranslate.com")
    /**
     * Passed to ApiResponseSafety.readLimited as the character cap when a response body is read.
     */
    private const val MAX_API_RESPONSE_CHARS = 2_000_000
    private const val APP_VERSION = "2.6.11"

    /**
     * The shared result of every login path. refreshToken may be null, and userInfo is an empty
     * object when the response has no user.
     */
    data class LoginResult(
        val token: String,
        val refreshToken: String?,
        val userInfo: JSONObject
    )

    // === 邮箱登录（web-login） ===
    fun emailLogin(email: String, password: String): LoginResult {
        val body = JSONObject().apply {
            put("userName", email)
            put("password", password)
        }
        val response = post("/v1/user-account/web-login", body, null)
        /**
         * getJSONObject and the getString below throw JSONException when data or token is missing,
         * so a malformed success response fails the login instead of returning a blank token.
         */
        val dataObj = response.getJSONObject("data")
        // 兼容 loginResult 子对象
        val loginResult = dataObj.optJSONObject("loginResult") ?: dataObj
        return LoginResult(
            token = loginResult.getString("token"),
            refreshToken = JsonValuePolicy.nullableString(loginResult, "refreshToken"),
            userInfo = loginResult.optJSONObject("user") ?: JSONObject()
        )
    }

    // === 手机号登录（register-phone） ===
    fun phoneLogin(phone: String, password: String): LoginResult {
        val body = JSONObject().apply {
            put("phoneNumber", phone)
            put("password", password)
            // Sent as the string "true", not as a JSON boolean.
            put("isDevice", "true")
        }
        val response = post("/v1/user-account/register-phone", body, null)
        val dataObj = response.getJSONObject("data")
        return LoginResult(
            token = dataObj.getString("token"),
            refreshToken = JsonValuePolicy.nullableString(dataObj, "refreshToken"),
            userInfo = dataObj.optJSONObject("user") ?: JSONObject()
        )
    }

    // === 获取 OAuth 登录 URL ===
    // 优先使用 redirectTo，为空时取 url
    fun getOAuthLoginUrl(loginType: String, appName: String): String {
        val body = JSONObject().apply {
            put("loginType", loginType)
            put("externalOAuthAppName", appName)
        }
        val response = post("/v1/user-account/get-web-login-url", body, null)
        val dataObj = response.getJSONObject("data")
        // optString returns the empty default when redirectTo is absent, so {"url":"u"} yields
        // "u". If neither key is present, getString throws.
        return dataObj.optString("redirectTo", "").ifEmpty { dataObj.getString("url") }
    }

    // === OAuth 回调 ===
    fun oauthCallback(params: Map<String, String>): LoginResult {
        // The callback parameters go into the query string through ApiQueryEncoder. The
        // loginResult fallback is the same as in emailLogin.
        val response = get("/v1/user-account/web-oauth-callback", params, null)
        val dataObj = response.getJSONObject("data")
        val loginResult = dataObj.optJSONObject("loginResult") ?: dataObj
        return LoginResult(
            token = loginResult.getString("token"),
            refreshToken = JsonValuePolicy.nullableString(loginResult, "refreshToken"),
            userInfo = loginResult.optJSONObject("user") ?: JSONObject()
        )
    }

    // === 谷歌 V2 OAuth 回调 ===
    fun googleV2OAuthCallback(params: Map<String, String>): LoginResult {
        val response = get("/v1/user-account/wechat-google-v2-oauth-callback", params, null)
        val dataObj = response.getJSONObject("data")
        val loginResult = dataObj.optJSONObject("loginResult") ?: dataObj
        return LoginResult(
            token = loginResult.getString("token"),
            refreshToken = JsonValuePolicy.nullableString(loginResult, "refreshToken"),
            userInfo = loginResult.optJSONObject("user") ?: JSONObject()
        )
    }

    // === 获取用户信息（Token验证） ===
    fun fetchUserInfo(token: String): JSONObject? {
        val response = get("/v1/user", emptyMap(), token)
        // Only code 0 counts as success here, while ensureApiSuccess also accepts 200. Any other
        // code returns null, but an HTTP error status still throws from readResponse.
        return if (response.optInt("code") == 0 && response.has("data")) {
            response.getJSONObject("data")
        } else null
    }

    // === 报告设备信息 ===
    fun reportDeviceInfo(token: String, userId: String, email: String, deviceId: String) {
        val body = JSONObject().apply {
            put("userId", userId)
            put("userEmail", email)
            put("platform", "Android")
            put("lastLoginTime", System.currentTimeMillis())
            put("deviceId", deviceId)
        }
        // The parsed response is ignored, so only a transport or HTTP-status failure surfaces, as
        // an exception.
        post("/v1/user/device-info?force=true", body, token)
    }

    // === 退出登录 ===
    fun logout(token: String) {
        // The reply body is discarded, but a non-2xx status still throws.
        delete("/v1/user/logout", token)
    }

    // === 创建订单，返回支付URL ===
    fun createOrder(planId: String, token: String): String? {
        val body = JSONObject().apply {
            put("planId", planId)
            put("platform", "android")
        }
        val response = post("/v1/subscription/create-order", body, token)
        // optString gives an empty string when payUrl is missing, so null comes back only when
        // there is no data object.
        return response.optJSONObject("data")?.optString("payUrl")
    }

    // === 数据同步 - 上传 ===
    fun uploadSync(token: String, data: JSONObject): Boolean {
        return try {
            val body = JSONObject().apply {
                // The payload travels as JSON text inside a string field, and downloadSync parses
                // it back.
                put("syncData", data.toString())
            }
            val response = post("/v1/user/sync-data", body, token)
            ensureApiSuccess(response, "上传同步数据")
            true
        } catch (_: Exception) {
            false
        }
    }

    // === 数据同步 - 下载 ===
    fun downloadSync(token: String): JSONObject? {
        return try {
            val response = get("/v1/user/sync-data", emptyMap(), token)
            val dataObj = response.optJSONObject("data") ?: return null
            // A missing syncData yields an empty string. Parsing that string throws, the exception
            // is caught, and the result is null.
            val syncDataStr = dataObj.optString("syncData") ?: return null
            JSONObject(syncDataStr)
        } catch (_: Exception) {
            null
        }
    }

    // === 新手任务奖励中心 ===
    fun fetchNoviceTasks(token: String): JSONObject {
        // also returns the same response after the code check, so an error code throws instead of
        // being returned.
        return get("/v1/novice-tasks", emptyMap(), token).also {
            ensureApiSuccess(it, "加载奖励中心")
        }
    }

    // === 领取新手任务奖励 ===
    fun takeNoviceTaskReward(taskKey: String, token: String): JSONObject {
        // The key is checked before it enters the URL path. For example, "Daily-1" throws
        // IllegalArgumentException before any request is sent.
        val path = "/v1/novice-tasks/${NoviceTaskPathPolicy.requireSafeTaskKey(taskKey)}/take-reward"
        return post(path, JSONObject(), token).also {
            ensureApiSuccess(it, "领取奖励")
        }
    }

    /**
     * Unauthenticated POST for callers outside this object. The path is appended to the base
     * address as given.
     */
    fun postPublic(path: String, body: JSONObject): JSONObject {
        return post(path, body, null)
    }

    // === 内部工具 ===

    private fun headers(token: String? = null): Map<String, String> {
        // accept-language follows the default locale at call time, for example zh-CN.
        val h = mutableMapOf(
            "Content-Type" to "application/json",
            "appVersion" to APP_VERSION,
            "platForm" to "android",
            "accept-language" to Locale.getDefault().toLanguageTag()
        )
        // Login calls pass null, so they send no token header.
        if (token != null) h["token"] = token
        return h
    }

    private fun post(path: String, body: JSONObject, token: String? = null): JSONObject {
        val url = URL("$BASE_URL$path")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        headers(token).forEach { (k, v) -> conn.setRequestProperty(k, v) }
        // 15-second connect and 30-second read limits, while delete uses 10 seconds for both.
        conn.connectTimeout = 15000
        conn.readTimeout = 30000
        conn.doOutput = true
        conn.outputStream.use { os ->
            os.write(body.toString().toByteArray(Charsets.UTF_8))
        }
        return readResponse(conn)
    }

    private fun get(path: String, params: Map<String, String> = emptyMap(), token: String? = null): JSONObject {
        // The query string is added only for a non-empty map, so fetchUserInfo requests the bare
        // path.
        val queryString = if (params.isEmpty()) "" else "?" + ApiQueryEncoder.encode(params)
        val url = URL("$BASE_URL$path$queryString")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        headers(token).forEach { (k, v) -> conn.setRequestProperty(k, v) }
        conn.connectTimeout = 15000
        conn.readTimeout = 30000
        return readResponse(conn)
    }

    private fun delete(path: String, token: String) {
        val url = URL("$BASE_URL$path")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "DELETE"
        headers(token).forEach { (k, v) -> conn.setRequestProperty(k, v) }
        conn.connectTimeout = 10000
        conn.readTimeout = 10000
        readResponse(conn)
    }

    private fun readResponse(conn: HttpURLConnection): JSONObject {
        try {
            val code = conn.responseCode
            // Error statuses are read from errorStream, which can be null. In that case orEmpty
            // gives empty text.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { reader ->
                ApiResponseSafety.readLimited(reader, MAX_API_RESPONSE_CHARS)
            }.orEmpty()
            // The status is checked after the body is read. The "HTTP <code>" message format is
            // what LoginErrorMessage matches to show the status.
            if (code !in 200..299) throw RuntimeException("HTTP $code")
            if (text.isBlank()) throw RuntimeException("服务器返回空响应")
            return JSONObject(text)
        } finally {
            // Runs on success and on every throw, so each connection is disconnected.
            conn.disconnect()
        }
    }

    private fun ensureApiSuccess(response: JSONObject, operation: String) {
        // A body with no code field is treated as success.
        if (!response.has("code")) return
        val code = response.optInt("code", -1)
        if (code == 0 || code == 200) return
        // Falls back to msg when message is blank. For example, {"code":401,"msg":"x"} with
        // operation 领取奖励 throws "领取奖励失败（401）: x".
        val message = response.optString("message").ifBlank {
            response.optString("msg")
        }
        throw RuntimeException(
            "${operation}失败（$code）${if (message.isBlank()) "" else ": $message"}"
        )
    }
}
