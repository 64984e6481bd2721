/*
 * Checks that a boot broadcast restores whatever the saved settings have switched on: the
 * clipboard service, the bubble service and the periodic cloud_sync work. reboot writes the three
 * flags, sends BOOT_COMPLETED and drains the started-service queue into a set of short class
 * names. It also reads the state of the latest cloud_sync work.
 */
package com.jalnorix.app.service

import android.content.Intent
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun reboot(clipboard: Boolean, bubble: Boolean, sync: Boolean): Pair<Set<String?>, WorkInfo.State?> {
        // commit() writes synchronously, so the flags are stored before the broadcast is sent.
        app.getSharedPreferences("translate_settings", 0).edit()
            .putBoolean("clipboard_enabled", clipboard).putBoolean("float_ball_enabled", bubble).commit()
        app.getSharedPreferences("settings", 0).edit().putBoolean("fav_cloud_sync", sync).commit()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // With a condition that is always true, idleUntil returns after a single idle pass.
        idleUntil { true }
        // generateSequence stops at the first null, emptying the queue, so the second reboot sees
        // only the services it started itself.
        val started = generateSequence { shadowOf(app).nextStartedService }.map { it.component?.shortClassName }.toSet()
        // lastOrNull gives null when no cloud_sync work exists; after sync is turned off, the
        // enqueued work reads CANCELLED.
        return started to WorkManager.getInstance(app).getWorkInfosForUniqueWork("cloud_sync").get().lastOrNull()?.state
    }

    @Test
    fun bootRestartsWhatTheSettingsHaveOn() {
        // Overlay permission is granted here so the bubble service may start.
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(setOf(".service.ClipboardTranslateService", ".service.FloatingBubbleService") to WorkInfo.State.ENQUEUED,
            reboot(clipboard = true, bubble = true, sync = true))
        assertEquals(emptySet<String>() to WorkInfo.State.CANCELLED, reboot(clipboard = false, bubble = false, sync = false))
    }
}
