/*
 * Records app events as one JSON object per line in per-day files under the app's files directory,
 * and also echoes each event to Logcat. init must run first, because track silently drops events
 * until the directory is set. After each append the file is re-read. Once it passes the line
 * limit, the file is renamed with a timestamp suffix so that the next event starts a fresh file
 * for that day. Listing, export and clearing take their own context and do not depend on init.
 */
package com.jalnorix.app.core

import android.content.Context
import android.util.Log
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 埋点分析系统 — 本地日志
 */
object Analytics {

    private const val TAG = "Analytics"
    private const val LOG_DIR = "analytics"
    private const val MAX_EVENTS_PER_FILE = 500

    /**
     * Stays null until init; only track reads it.
     */
    private var analyticsDir: File? = null

    fun init(ctx: Context) {
        analyticsDir = File(ctx.applicationContext.filesDir, LOG_DIR)
    }

    /** 追踪事件 */
    fun track(event: Event, params: Map<String, String> = emptyMap()) {
        val dir = analyticsDir ?: return
        val entry = JSONObject().apply {
            put("event", event.key)
            put("ts", System.currentTimeMillis())
            // Params are added after event and ts, so a param named "event" or "ts" overwrites
            // them.
            params.forEach { (k, v) -> put(k, v) }
        }
        Log.d(TAG, entry.toString())
        appendToLog(dir, entry)
    }

    /** 获取全部日志文件（按文件名降序） */
    fun getLogFiles(ctx: Context): List<File> {
        val dir = File(ctx.filesDir, LOG_DIR)
        // A missing directory gives null and so an empty list. For the same day, archives sort
        // before the live file, because '_' follows '.' in "events_D_123.jsonl" vs
        // "events_D.jsonl".
        return dir.listFiles()?.sortedByDescending { it.name } ?: emptyList()
    }

    /** 读取日志内容 */
    fun exportLogs(ctx: Context): String {
        // Each file already ends in a newline, so the joined text has a blank line between files.
        return getLogFiles(ctx).joinToString("\n") { it.readText() }
    }

    /** 清除日志 */
    fun clearLogs(ctx: Context) {
        File(ctx.filesDir, LOG_DIR).deleteRecursively()
    }

    private fun appendToLog(dir: File, entry: JSONObject) {
        try {
            dir.mkdirs()
            // The date uses the device's default time zone; Locale.US keeps the digits ASCII.
            val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            val file = File(dir, "events_$date.jsonl")
            file.appendText(entry.toString() + "\n")
            // 轮替：超过 MAX_EVENTS_PER_FILE 则归档
            val lines = file.readLines()
            // With a limit of 500, the 501st append triggers rotation, so each archive holds 501
            // events.
            if (lines.size > MAX_EVENTS_PER_FILE) {
                rotateFile(file)
            }
        } catch (_: Exception) {}
    }

    private fun rotateFile(file: File) {
        val ts = System.currentTimeMillis()
        // The result of renameTo is ignored; if the rename fails, the same file keeps growing and
        // is checked again on the next append.
        file.renameTo(File(file.parent, "${file.nameWithoutExtension}_$ts.jsonl"))
    }

    /** 关键行为埋点事件 */
    enum class Event(val key: String) {
        /**
         * Each key is the string written into the "event" field of a log line.
         */
        APP_OPEN("app_open"),
        TRANSLATE_REQUEST("translate_request"),
        TRANSLATE_COMPLETE("translate_complete"),
        ENGINE_SWITCH("engine_switch"),
        LANG_SWITCH("lang_switch"),
        CACHE_HIT("cache_hit"),
        CACHE_MISS("cache_miss"),
        SUBSCRIPTION_VIEW("subscription_view"),
        SUBSCRIPTION_PURCHASE("subscription_purchase"),
        DICT_DOWNLOAD("dict_download"),
        SHARE_RECEIVE("share_receive"),
        FLOAT_BALL_OPEN("float_ball_open"),
        OCR_SCAN("ocr_scan"),
        PDF_OPEN("pdf_open"),
        EPUB_OPEN("epub_open"),
        SYNC_SUCCESS("sync_success"),
        SYNC_FAIL("sync_fail"),
        ONBOARDING_COMPLETE("onboarding_complete"),
    }
}
