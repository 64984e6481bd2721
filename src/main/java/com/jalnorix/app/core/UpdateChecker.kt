/*
 * Fetches a remote JSON version manifest at most once per interval and returns update details only
 * when its versionCode is above the installed one and is not the code the user skipped. Private
 * preferences hold the last check time and a single skipped code, which skipVersion sets.
 * openDownload hands the download URL to whichever app handles ACTION_VIEW.
 */
package com.jalnorix.app.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URL
import org.json.JSONObject

object UpdateChecker {

    private const val PREF_NAME = "update_checker"
    private const val KEY_SKIP_VERSION = "skip_version"
    private const val KEY_LAST_CHECK = "last_check_ms"
    private const val CHECK_INTERVAL_MS = 24 * 60 * 60 * 1000L // 1 天
    private val CHECK_URL get() = ServerAddress.of("https://api.appupdates.example/app/version.json")

    data class UpdateInfo(
        val versionCode: Int,
        val versionName: String,
        val downloadUrl: String,
        val changelog: String,
    )

    /**
     * 检查是否有新版本。返回 null 表示未到检查间隔、没有更新、已跳过或检查失败。
     */
    suspend fun checkForUpdate(context: Context): UpdateInfo? = withContext(Dispatchers.IO) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val lastCheck = prefs.getLong(KEY_LAST_CHECK, 0)
        // With the last check 23 h ago this returns null before any network access. The time is
        // saved only after the manifest parses and the installed version is read, so a failed
        // fetch is retried on the next call, while an up-to-date result still waits the full
        // interval.
        if (System.currentTimeMillis() - lastCheck < CHECK_INTERVAL_MS) return@withContext null

        try {
            val json = JSONObject(URL(CHECK_URL).readText())
            val remoteCode = json.getInt("versionCode")
            val currentCode = context.packageManager
                .getPackageInfo(context.packageName, 0)
                .longVersionCode.toInt()

            prefs.edit().putLong(KEY_LAST_CHECK, System.currentTimeMillis()).apply()

            if (remoteCode <= currentCode) return@withContext null

            // 用户跳过过这个版本
            val skipped = prefs.getInt(KEY_SKIP_VERSION, 0)
            // Only one skipped code is stored, so a later release with a higher code is offered
            // again.
            if (remoteCode == skipped) return@withContext null

            UpdateInfo(
                versionCode = remoteCode,
                versionName = json.getString("versionName"),
                downloadUrl = json.getString("downloadUrl"),
                changelog = json.optString("changelog", ""),
            )
        } catch (_: Exception) {
            // Any network, JSON or package lookup failure is turned into null, the same as "no
            // update".
            null
        }
    }

    fun skipVersion(context: Context, versionCode: Int) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit().putInt(KEY_SKIP_VERSION, versionCode).apply()
    }

    fun openDownload(activity: Activity, url: String) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
