/*
 * Fetches an access token from a remote endpoint using the caller's user token and a random device
 * id kept in shared preferences. The token is cached in memory for later calls. get is
 * synchronized, so concurrent callers wait for one request instead of each fetching their own.
 */
package com.jalnorix.app.translate.engine

import com.jalnorix.app.core.ServerAddress
import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.UUID
import kotlin.text.Charsets
import org.json.JSONObject

internal class FreeModelTokenProvider(context: Context) {
    private val appContext = context.applicationContext

    @Volatile
    private var accessToken: String? = null

    @Synchronized
    fun get(userToken: String, forceRefresh: Boolean = false): String {
        if (!forceRefresh) {
            // The cached token is reused until forceRefresh is passed; nothing here checks whether
            // it has expired.
            accessToken?.let { return it }
        }

        val deviceId = getOrCreateDeviceId()
        val query = "deviceId=${encode(deviceId)}&l=1"
        val connection = URL("$TOKEN_URL?$query").openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Accept-Language", Locale.getDefault().toLanguageTag())
        connection.setRequestProperty("token", userToken)
        connection.connectTimeout = 20_000
        connection.readTimeout = 20_000

        val json = JSONObject(EngineHttpSafety.readResponse(connection, "免费模型令牌"))
        val code = json.optInt("code", 0)
        // Both 0 and 200 count as success; a missing code field also reads as 0.
        if (code != 0 && code != 200) {
            throw IllegalStateException("免费模型令牌获取失败（$code）")
        }
        val data = json.optString("data")
        // Example: a data value of a.b.c passes, while a.b throws and leaves the previous cached
        // token untouched.
        if (data.count { it == '.' } < 2) {
            throw IllegalStateException("免费模型令牌格式异常")
        }
        accessToken = data
        return data
    }

    private fun getOrCreateDeviceId(): String {
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing or blank stored id is replaced with a new UUID, which apply saves
        // asynchronously.
        return prefs.getString(KEY_DEVICE_ID, null)?.takeIf { it.isNotBlank() }
            ?: UUID.randomUUID().toString().also {
                prefs.edit().putString(KEY_DEVICE_ID, it).apply()
            }
    }

    private fun encode(value: String): String =
        URLEncoder.encode(value, Charsets.UTF_8.name())

    companion object {
        private const val PREFS = "imt_protocol"
        private const val KEY_DEVICE_ID = "free_model_device_id"
        private val TOKEN_URL get() = ServerAddress.of("https://api2.imtedge.com/free-model/get-token")
    }
}
