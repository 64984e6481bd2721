package com.jalnorix.app.engine

import android.content.Context
import com.jalnorix.app.browser.BrowserUrlPolicy

/** Whether web pages are translated as soon as they finish loading. Off until the user turns it on. */
object AutoTranslateManager {
    private const val PREFS_NAME = "auto_translate"
    private const val KEY_ENABLED = "enabled"

    fun isEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, false)

    fun setEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    /** Only web pages are translated on load; error, data and extension pages are left alone. */
    fun shouldAutoTranslate(context: Context, url: String?): Boolean =
        isEnabled(context) && BrowserUrlPolicy.webUrlOrNull(url) != null
}
