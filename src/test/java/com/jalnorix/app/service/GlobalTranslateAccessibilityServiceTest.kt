package com.jalnorix.app.service

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.accessibilityservice.IAccessibilityServiceClient
import android.accessibilityservice.IAccessibilityServiceConnection
import android.content.Intent
import android.graphics.Rect
import android.os.Binder
import android.os.Looper
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import com.jalnorix.app.R
import com.jalnorix.app.TestServer
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityNodeInfo
import org.robolectric.shadows.ShadowAccessibilityRecord
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class GlobalTranslateAccessibilityServiceTest {
    private val controller by lazy { Robolectric.buildService(GlobalTranslateAccessibilityService::class.java) }
    private val service get() = controller.get()
    private lateinit var client: IAccessibilityServiceClient

    /** As after the user enables it in Accessibility settings: the system binds the service and hands it a connection. */
    private fun connect() {
        TestServer.server
        controller.create()
        client = IAccessibilityServiceClient.Stub.asInterface(service.onBind(Intent(AccessibilityService.SERVICE_INTERFACE)))
        var info = AccessibilityServiceInfo()
        client.init(standIn(IAccessibilityServiceConnection::class.java) { name, args ->
            when (name) {
                "getServiceInfo" -> info
                "setServiceInfo" -> { info = args!![0] as AccessibilityServiceInfo; null }
                else -> Unit
            }
        }, 1, Binder())
        idleUntil { true }
    }

    /** An event from another app, as the system sends it, with [node] as its source. */
    private fun send(type: Int, node: AccessibilityNodeInfo) = client.onAccessibilityEvent(
        AccessibilityEvent.obtain(type).apply {
            packageName = "com.example.reader"
            Shadow.extract<ShadowAccessibilityRecord>(this).setSourceNode(node)
        }, true)

    private fun overlays(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java)).views

    private fun bubbleText() = overlays().firstNotNullOfOrNull { it.findViewById<TextView>(R.id.tvBubbleText) }?.text?.toString()

    /** Waits for the result overlay to show [text]. */
    private fun assertBubble(text: String) {
        idleUntil { bubbleText() == text }
        assertEquals(text, bubbleText())
    }

    @Test
    fun selectionShowsItsTranslationAndAnInputFieldGetsReplaced() {
        connect()
        assertTrue(GlobalTranslateAccessibilityService.isRunning)
        val trigger = overlays().single()

        send(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, AccessibilityNodeInfo.obtain().apply {
            text = "Good morning, my friend"
            setTextSelection(0, 12)
        })
        assertBubble("好早上")
        // The selection bubble's own timer (8 s) is still pending when the next translation starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))

        fun focusedField(content: String) = AccessibilityNodeInfo.obtain().apply {
            isEditable = true
            inputType = InputType.TYPE_CLASS_TEXT
            text = content
            setBoundsInScreen(Rect(40, 600, 1000, 700))
        }.also { field ->
            // The other app applies SET_TEXT to its field.
            shadowOf(field).setOnPerformActionListener(ShadowAccessibilityNodeInfo.OnPerformActionListener { action, args ->
                if (action == AccessibilityNodeInfo.ACTION_SET_TEXT) {
                    field.text = args.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)
                }
                true
            })
            send(AccessibilityEvent.TYPE_VIEW_FOCUSED, field)
            idleUntil { true }
            overlays().single { it.contentDescription == "Translate input text" }.performClick()
        }
        val field = focusedField("Thank you")
        assertBubble("输入框翻译完成")
        assertEquals("谢谢你", field.text.toString())
        // The older bubble's timer leaves the newer bubble alone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_500))
        assertEquals("输入框翻译完成", bubbleText())

        // A field longer than the 1500 characters translated keeps the rest of its text after the translation.
        val long = focusedField("Good night. ".repeat(130).trim())
        idleUntil { long.text.startsWith("好夜晚") }
        assertEquals(5, Regex("Good night").findAll(long.text).count())

        // Without a screen-capture grant the trigger bubble reads the accessibility tree.
        val root = AccessibilityNodeInfo.obtain().apply { text = "Good night" }
        shadowOf(root).addChild(AccessibilityNodeInfo.obtain().apply { text = "Chapter 12" })
        shadowOf(service).setRootInActiveWindow(root)
        trigger.performClick()
        assertBubble("好夜晚\nChapter 12")

        // Switched off in the system settings: the overlays go and the app no longer counts it as on.
        controller.destroy()
        assertEquals(emptyList<View>(), overlays())
        assertFalse(GlobalTranslateAccessibilityService.isRunning)
    }
}
