/*
 * Sets up process-wide state at application start, only in the main process: it initializes the
 * theme, account, engine, rule and repository singletons, registers notification channels and
 * shortcuts, cleans the cache on a background thread, then schedules or cancels periodic sync from
 * a stored setting.
 */
package com.jalnorix.app

import android.app.Application
import com.jalnorix.app.account.AccountManager
import com.jalnorix.app.core.Analytics
import com.jalnorix.app.core.SharedCacheJanitor
import com.jalnorix.app.data.TranslateRepository
import com.jalnorix.app.engine.TranslateRuleEngine
import com.jalnorix.app.router.AppShortcutsManager
import com.jalnorix.app.service.NotificationHelper
import com.jalnorix.app.sync.SyncWorker
import com.jalnorix.app.theme.ThemeManager
import com.jalnorix.app.translate.engine.EngineRegistry
import kotlin.concurrent.thread

open class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Only initialize in the main app process.
        if (getProcessName() != packageName) return
        ThemeManager.init(this)
        AccountManager.init(this)
        EngineRegistry.init(this)
        TranslateRuleEngine.init(this)

        NotificationHelper.createChannels(this)
        AppShortcutsManager.setupShortcuts(this)

        TranslateRepository.init(this)
        Analytics.init(this)
        // Clean the shared cache off the main thread.
        thread(name = "shared-cache-cleanup", isDaemon = true) {
            SharedCacheJanitor.clean(cacheDir)
        }

        val prefs = getSharedPreferences("settings", MODE_PRIVATE)
        // A missing fav_cloud_sync key reads as false, so sync stays off until the setting is
        // turned on; cancelling on each such launch also clears a job left from an earlier enable.
        if (prefs.getBoolean("fav_cloud_sync", false)) {
            SyncWorker.enqueuePeriodicSync(this)
        } else {
            SyncWorker.cancelSync(this)
        }
    }
}
