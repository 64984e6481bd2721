package com.jalnorix.app.theme

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate

/** The app's light/dark choice: 0 follows the system, 1 is light, 2 is dark. */
object ThemeManager {
    private const val PREFS_NAME = "theme"
    private const val KEY_MODE = "mode"

    fun init(context: Context) {
        apply(getMode(context))
    }

    fun getMode(context: Context): Int =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(KEY_MODE, 0)

    fun setMode(context: Context, mode: Int) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(KEY_MODE, mode).apply()
        apply(mode)
    }

    private fun apply(mode: Int) {
        AppCompatDelegate.setDefaultNightMode(
            when (mode) {
                1 -> AppCompatDelegate.MODE_NIGHT_NO
                2 -> AppCompatDelegate.MODE_NIGHT_YES
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            }
        )
    }
}
