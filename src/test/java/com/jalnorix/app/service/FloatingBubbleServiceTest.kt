/*
 * Checks that tapping the floating bubble translates the clipboard's text and shows the result as
 * a toast. The clip is set and overlay permission granted before the start. The service is then
 * built from the intent that FloatingBubbleService.start queued, and its only overlay view
 * receives a synthetic touch down and up.
 */
package com.jalnorix.app.service

import android.content.ClipData
import android.content.ClipboardManager
import android.view.MotionEvent
import android.view.WindowManager
import com.jalnorix.app.TestServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class FloatingBubbleServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun tapOnTheBubbleTranslatesTheClipboard() {
        TestServer.server
        ShadowSettings.setCanDrawOverlays(true)
        app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("copied", "Good morning, my friend"))
        // With overlay permission granted, start must report success.
        assertTrue(FloatingBubbleService.start(app))
        val service = Robolectric.buildService(FloatingBubbleService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
        val wm = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java))
        // single() requires the bubble to be the only overlay at this point.
        val bubble = wm.views.single()
        // The down at (5,5) is followed 50 ms later by an up at (6,5): a short press that moves
        // one pixel, which the service must treat as a tap.
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 6f, 5f, 0))
        // The wait's result is ignored; on timeout the assertEquals below fails anyway.
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("好早上, 我的朋友", ShadowToast.getTextOfLatestToast())
    }
}
