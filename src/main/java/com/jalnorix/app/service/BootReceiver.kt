/*
 * Restores background features once the device finishes booting: each service whose switch in
 * "translate_settings" is on gets started, and periodic cloud sync is scheduled or cancelled to
 * match the flag in the separate "settings" file.
 */
package com.jalnorix.app.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.jalnorix.app.sync.SyncWorker

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return

        val prefs = context.getSharedPreferences("translate_settings", Context.MODE_PRIVATE)

        if (prefs.getBoolean("clipboard_enabled", false)) {
            ClipboardTranslateService.start(context)
        }
        if (prefs.getBoolean("float_ball_enabled", false)) {
            FloatingBubbleService.start(context)
        }

        // 恢复同步定时任务
        val mainPrefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        // Cancelling in the false branch clears any sync schedule that was left over from before
        // the switch was turned off.
        if (mainPrefs.getBoolean("fav_cloud_sync", false)) {
            SyncWorker.enqueuePeriodicSync(context)
        } else {
            SyncWorker.cancelSync(context)
        }
    }
}
