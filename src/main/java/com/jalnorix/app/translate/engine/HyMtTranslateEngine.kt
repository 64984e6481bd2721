/*
 * Sends a translation to the HY-MT gateway with a bearer access token that FreeModelTokenProvider
 * derives from the signed-in account token. translate requires a login, fetches an access token
 * and calls execute. On a 401, execute throws GatewayUnauthorizedException, and translate retries
 * exactly once with a forcibly refreshed token. execute builds the payload through HyMtProtocol,
 * posts it, and hands the body back to HyMtProtocol.parseResponse.
 */
package com.jalnorix.app.translate.engine

import com.jalnorix.app.core.ServerAddress
import android.content.Context

import com.jalnorix.app.account.AccountManager

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID

import org.json.JSONException

class HyMtTranslateEngine(context: Context) : TranslateEngine {
    override val id = "imt_hymt"
    override val displayName = "HY-MT (沉浸式)"

    /**
     * The application context is passed so the provider does not keep a reference to the narrower
     * Context given to the constructor.
     */
    private val tokenProvider = FreeModelTokenProvider(context.applicationContext)

    override suspend fun translate(request: TranslateRequest): Result<TranslateResult> = runCatching {
        // With no account token the call fails before any network request.
        val token = AccountManager.getToken()
            ?: throw IllegalStateException("未登录沉浸式翻译账号")

        val accessToken = tokenProvider.get(token)
        try {
            execute(request, accessToken)
        } catch (e: GatewayUnauthorizedException) {
            // 网关返回 401 时强制刷新令牌后重试一次
            execute(request, tokenProvider.get(token, forceRefresh = true))
        }
    }

    @Throws(IOException::class, JSONException::class)
    private fun execute(request: TranslateRequest, accessToken: String): TranslateResult {
        val uiLanguage = Locale.getDefault().toLanguageTag()
        val payload = HyMtProtocol.buildPayload(request, USAGE_SCENE, uiLanguage)
        val connection = (URL(TASK_URL).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Accept-Language", Locale.getDefault().toLanguageTag())
            setRequestProperty("Authorization", "Bearer $accessToken")
            // Each execute call creates a new key, so the retry after a 401 carries a different
            // key from the first attempt.
            setRequestProperty("idempotency-key", UUID.randomUUID().toString())
            setRequestProperty("x-imt-product-line", USAGE_SCENE)
            connectTimeout = 30000
            readTimeout = 60000
            doOutput = true
        }
        EngineHttpSafety.writeJson(connection, payload.toString())
        // On a 401, the error body is drained up to MAX_RESPONSE_CHARS and discarded, and the
        // connection is closed. The private exception then tells translate to retry. Any other
        // status goes on to readResponse.
        if (connection.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            try {
                connection.errorStream?.bufferedReader()?.use { EngineHttpSafety.readLimited(it, EngineHttpSafety.MAX_RESPONSE_CHARS) }
            } finally {
                connection.disconnect()
            }
            throw GatewayUnauthorizedException()
        }
        val body = EngineHttpSafety.readResponse(connection, displayName)
        return HyMtProtocol.parseResponse(body, request)
    }

    /**
     * Only this class throws or catches it. A 401 on the retry is not caught again and becomes the
     * failure held in the Result.
     */
    private class GatewayUnauthorizedException : RuntimeException()

    companion object {
        /**
         * This is a getter, so ServerAddress.of runs on every access rather than once.
         */
        private val TASK_URL get() = ServerAddress.of("https://aigw1.immersivetranslate.com/v1/translation/tasks")
        private const val USAGE_SCENE = "text_side"
    }
}
