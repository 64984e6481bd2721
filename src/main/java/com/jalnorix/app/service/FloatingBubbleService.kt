/*
 * Runs a foreground service that puts a draggable overlay bubble on screen; a tap on the bubble
 * translates the clipboard text and shows the result as a toast. onCreate posts the ongoing
 * notification first and then adds the bubble through the WindowManager. onDestroy removes the
 * view and cancels the coroutine scope, which also ends any translation still in progress. The
 * touch listener tells a drag from a tap, and each tap calls translateClipboard, which keeps at
 * most one translation job alive at a time.
 */
package com.jalnorix.app.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.IBinder
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.jalnorix.app.R
import com.jalnorix.app.translate.TranslationPreferences
import com.jalnorix.app.translate.engine.EngineRegistry
import com.jalnorix.app.translate.engine.InteractiveTranslationPolicy
import com.jalnorix.app.translate.engine.TranslateRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class FloatingBubbleService : Service() {

    companion object {
        private const val CHANNEL_ID = "floating_translate"
        private const val NOTIFICATION_ID = 2002

        /**
         * Set true in onCreate and false in onDestroy, and only this class can write it. It is
         * already true while showBubble runs, and stays true after a failure until stopSelf leads
         * to onDestroy.
         */
        var isRunning: Boolean = false
            private set

        /**
         * Returns false and starts nothing when overlay permission is missing, so the caller can
         * ask for it; true only means the start request was sent.
         */
        fun start(context: Context): Boolean {
            if (!Settings.canDrawOverlays(context)) return false
            ContextCompat.startForegroundService(
                context, Intent(context, FloatingBubbleService::class.java),
            )
            return true
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, FloatingBubbleService::class.java))
        }
    }

    private var windowManager: WindowManager? = null
    private var bubbleView: View? = null
    /**
     * With SupervisorJob, a failing child coroutine does not cancel the scope or its siblings;
     * work starts on Main, and translation moves itself to IO.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Holds the latest translation so that a new tap can cancel the previous one before its toast
     * appears.
     */
    private var translationJob: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * START_STICKY asks the system to recreate the service if it is killed; the intent itself is
     * never read.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onCreate() {
        super.onCreate()
        // startForeground has to follow startForegroundService promptly, so the notification comes
        // before the overlay work that can fail.
        createForegroundNotification()
        isRunning = true
        // If adding the overlay throws, for example because permission was revoked, the user sees
        // a toast and the service stops itself, which leads to onDestroy.
        try {
            showBubble()
        } catch (_: Throwable) {
            android.widget.Toast.makeText(
                this, "无法显示悬浮球，请检查悬浮窗权限", android.widget.Toast.LENGTH_LONG,
            ).show()
            stopSelf()
        }
    }

    override fun onDestroy() {
        isRunning = false
        bubbleView?.let { v ->
            runCatching {
                windowManager?.removeView(v)
            }
        }
        bubbleView = null
        scope.cancel()
        super.onDestroy()
    }

    private fun createForegroundNotification() {
        val manager = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID, "翻译悬浮球", NotificationManager.IMPORTANCE_LOW,
        )
        manager.createNotificationChannel(channel)

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_tab_tools)
            .setContentTitle("翻译悬浮球")
            .setContentText("点击悬浮球翻译剪贴板内容")
            .setOngoing(true)
            .build()

        startForeground(NOTIFICATION_ID, notification)
    }

    private fun showBubble() {
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager

        val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The container is only passed so the XML root gets its layout params; with attachToRoot
        // false the view stays detached, ready for addView.
        val container = FrameLayout(this)
        bubbleView = inflater.inflate(R.layout.floating_bubble, container, false)

        // The overlay type draws above other apps, and FLAG_NOT_FOCUSABLE leaves keys and outside
        // touches to the app underneath; the bubble starts at the left edge, 400 px from the top.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            x = 0
            y = 400
        }

        // These locals are captured by the listener and carry one gesture's starting state across
        // its events.
        var initialX = 0
        var initialY = 0
        var initialTouchX = 0f
        var initialTouchY = 0f
        var isDragging = false

        // Dragging moves the bubble; a tap without dragging translates the clipboard.
        bubbleView?.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    initialX = params.x
                    initialY = params.y
                    initialTouchX = event.rawX
                    initialTouchY = event.rawY
                    isDragging = false
                    true
                }

                MotionEvent.ACTION_MOVE -> {
                    // The bubble follows the finger's raw screen offset from the down point: with
                    // the bubble at x 0 and the finger down at rawX 100, a move to rawX 160 sets x
                    // to 60.
                    params.x = initialX + (event.rawX - initialTouchX).toInt()
                    params.y = initialY + (event.rawY - initialTouchY).toInt()
                    windowManager?.updateViewLayout(bubbleView, params)
                    // Moves of 10 px or less on both axes still count as a tap, so small jitter
                    // does not block translation; once past the threshold, the gesture stays a
                    // drag until the next down.
                    if (kotlin.math.abs(event.rawX - initialTouchX) > 10 ||
                        kotlin.math.abs(event.rawY - initialTouchY) > 10) {
                        isDragging = true
                    }
                    true
                }

                MotionEvent.ACTION_UP -> {
                    if (!isDragging) {
                        translateClipboard()
                    }
                    true
                }

                else -> false
            }
        }

        windowManager?.addView(bubbleView, params)
    }

    private fun translateClipboard() {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // Only the first clip item's text is used; with no clip or no text, the empty-clipboard
        // toast is shown and nothing is translated.
        val clip = clipboard.primaryClip?.getItemAt(0)?.text?.toString()
            ?: run {
                android.widget.Toast.makeText(
                    this, "剪贴板为空", android.widget.Toast.LENGTH_SHORT,
                ).show()
                return
            }

        if (clip.isBlank()) {
            android.widget.Toast.makeText(
                this, "剪贴板为空", android.widget.Toast.LENGTH_SHORT,
            ).show()
            return
        }

        translationJob?.cancel()
        translationJob = scope.launch(Dispatchers.IO) {
            val engine = EngineRegistry.getDefault(this@FloatingBubbleService)
            val targetLang = TranslationPreferences.getTargetLang(this@FloatingBubbleService).code
            // Only the first 500 characters are sent, so longer clipboard text is only partly
            // translated.
            val result = engine.translate(
                TranslateRequest(text = clip.take(500), targetLang = targetLang),
            )
            // A failed result and an output rejected by requireOutput both become null here,
            // because runCatching swallows the throw, and null shows the failure toast.
            val translated = result.getOrNull()?.translatedText?.let {
                runCatching { InteractiveTranslationPolicy.requireOutput(it) }.getOrNull()
            }
            // The toast has to run on the main thread; as a child of this job, it is also dropped
            // when translationJob is cancelled.
            launch(Dispatchers.Main) {
                android.widget.Toast.makeText(
                    this@FloatingBubbleService,
                    translated ?: "翻译失败",
                    android.widget.Toast.LENGTH_LONG,
                ).show()
            }
        }
    }
}
