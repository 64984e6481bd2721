package com.jalnorix.app.router

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.jalnorix.app.R

object AppShortcutsManager {
    fun setupShortcuts(context: Context) {
        val shortcuts = listOf(
            shortcut(context, "screen_translate", "屏幕翻译", R.drawable.ic_tab_tools, "screents"),
            shortcut(context, "text_translate", "文字翻译", R.drawable.ic_tab_text, "textts"),
            shortcut(context, "photo_translate", "拍照翻译", R.drawable.ic_tab_image, "photots"),
            shortcut(context, "clipboard_translate", "剪贴板翻译", R.drawable.ic_translate, "clipboard"),
            shortcut(context, "favorites", "收藏夹", R.drawable.ic_tab_web, "favorite")
        )
        // This replaces the whole set of dynamic shortcuts on every call, so repeated calls do not
        // pile up duplicates.
        ShortcutManagerCompat.setDynamicShortcuts(context, shortcuts)
    }

    private fun shortcut(
        context: Context,
        id: String,
        label: String,
        iconRes: Int,
        host: String
    ): ShortcutInfoCompat {
        // The host values here must match the host branches in ShortcutEntranceActivity's router.
        // A mismatched host falls through to the home screen there.
        val intent = Intent(context, ShortcutEntranceActivity::class.java)
            .setAction(Intent.ACTION_VIEW)
            .setData(Uri.parse("$SCHEME://$host"))
        return ShortcutInfoCompat.Builder(context, id)
            .setShortLabel(label)
            .setIcon(IconCompat.createWithResource(context, iconRes))
            .setIntent(intent)
            .build()
    }

    /**
     * The router compares the scheme case-insensitively against the same literal, so the two must
     * stay in sync.
     */
    private const val SCHEME = "jalnorix"
}
