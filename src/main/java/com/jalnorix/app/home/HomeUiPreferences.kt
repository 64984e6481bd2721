/*
 * Stores the large-icon choice in private shared preferences, where a missing key reads as true.
 * The settings screen writes it, and HomeFragment reads it on view setup and resume.
 */
package com.jalnorix.app.home

import android.content.Context

object HomeUiPreferences {
    private const val PREFS_NAME = "home_ui_preferences"
    private const val KEY_LARGE_ICONS = "large_homepage_icons"

    fun useLargeIcons(context: Context): Boolean {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_LARGE_ICONS, true)
    }

    fun setUseLargeIcons(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_LARGE_ICONS, enabled)
            .apply()
    }
}
