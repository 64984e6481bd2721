/*
 * Runs ClipboardTranslateService and copies text to see where the translation goes. With overlay
 * permission it appears as a TextView in a window added through the WindowManager. Without that
 * permission it goes to a notification on the result channel, and tapping the notification opens
 * HomeActivity with the translation. startService lets the app's own start helper queue the
 * intent, then builds the service from that intent and runs create and one start command.
 */
package com.jalnorix.app.service

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.view.WindowManager
import android.widget.TextView
import com.jalnorix.app.TestServer
import com.jalnorix.app.home.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/** Clipboard translation as switched on in settings, and the result notification it falls back to. */
@RunWith(RobolectricTestRunner::class)
class ClipboardTranslateServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun server() { TestServer.server }

    private fun startService(): ClipboardTranslateService {
        ClipboardTranslateService.start(app)
        // startCommand(0, 1) means no flags and start id 1.
        return Robolectric.buildService(ClipboardTranslateService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
    }

    private fun copy(text: String) =
        app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("copied", text))

    @Test
    fun copiedTextIsShownTranslatedOverOtherApps() {
        ShadowSettings.setCanDrawOverlays(true)
        // The shadow lists the views added through the service's window manager, which is where
        // overlays appear.
        val wm = Shadow.extract<ShadowWindowManagerImpl>(startService().getSystemService(WindowManager::class.java))
        copy("Thank you, my friend")
        // idleUntil returns false after 15 s, so assertTrue turns a timeout into a failure.
        assertTrue(idleUntil { wm.views.any { (it as? TextView)?.text == "谢谢你, 我的朋友" } })
    }

    @Test
    fun withoutOverlayPermissionTheTranslationIsNotifiedAndItsTapOpensHome() {
        ShadowSettings.setCanDrawOverlays(false)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val nm = app.getSystemService(NotificationManager::class.java)
        // The result channel already exists before the service starts.
        assertNotNull(nm.getNotificationChannel(NotificationHelper.CHANNEL_RESULT))
        startService()
        copy("Good night")
        // The translation arrives asynchronously, so the test polls for the posted notification.
        assertTrue(idleUntil { shadowOf(nm).allNotifications.any { it.channelId == NotificationHelper.CHANNEL_RESULT } })
        val posted = shadowOf(nm).allNotifications.single { it.channelId == NotificationHelper.CHANNEL_RESULT }
        assertEquals("好夜晚", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // send() fires the content PendingIntent, and Robolectric records the activity it starts
        // on the application.
        posted.contentIntent.send()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, opened.component?.className)
        assertEquals("好夜晚", opened.getStringExtra("translated_text"))
    }
}
