/*
 * Walks the screen-capture start flow through the title text at each stage. After a confirmation
 * dialog, the start button first leads to accessibility settings. Once the service is listed in
 * secure settings and the activity resumes, the same button asks for a capture grant. The granted
 * result starts ScreenCaptureService, which the test builds and starts itself from the queued
 * intent.
 */
package com.jalnorix.app.home

import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.jalnorix.app.R
import com.jalnorix.app.service.GlobalTranslateAccessibilityService
import com.jalnorix.app.service.ScreenCaptureService
import com.jalnorix.app.service.captureGrant
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ScreenTranslateActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Clicks the positive button of the newest AlertDialog and drains the main looper, so the
     * click's effects land before the next assert.
     */
    private fun agree() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startLeadsToAccessibilityThenHandsTheCaptureGrantToTheService() {
        val screen = Robolectric.buildActivity(ScreenTranslateActivity::class.java).setup()
        val activity = screen.get()
        val title = activity.findViewById<TextView>(R.id.tvStartTitle)
        assertEquals("Start", title.text.toString())

        activity.findViewById<View>(R.id.btnStart).performClick()
        agree()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // The user switches the service on in the system settings and comes back.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, GlobalTranslateAccessibilityService::class.java).flattenToString())
        // Pause and then resume, because the title is expected to change only on returning to the
        // screen.
        screen.pause().resume()
        assertEquals("▶  Enable screen capture", title.text.toString())

        activity.findViewById<View>(R.id.btnStart).performClick()
        agree()
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, captureGrant())
        // A started service is not run by itself in Robolectric; the intent is taken from the
        // application's queue and passed to buildService.
        val capture = Robolectric.buildService(ScreenCaptureService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        assertTrue(ScreenCaptureService.isReady())
        // Advances the main looper clock by 500 ms so delayed status updates run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals("✓  Running", title.text.toString())

        capture.destroy()
        // Destroying the service clears its ready state.
        assertFalse(ScreenCaptureService.isReady())
    }
}
