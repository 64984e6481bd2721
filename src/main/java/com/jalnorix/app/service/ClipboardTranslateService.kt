/*
 * Runs as a foreground service that watches the primary clip, translates each new short text with
 * the default engine into the saved target language, and shows the result in a tappable overlay
 * near the top of the screen. Translation runs in an IO scope, a newer clip cancels the pending
 * job, and the result is shown on the main thread. When overlay permission is missing or adding
 * the view fails, the result goes to a notification instead. The listener, the overlay and the
 * scope are all released in onDestroy.
 */
package com.jalnorix.app.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.IBinder
import android.provider.Settings
import android.view.Gravity
import android.widget.TextView
import android.view.WindowManager
import androidx.core.app.NotificationCompat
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
import kotlinx.coroutines.withContext

class ClipboardTranslateService : Service() {

    companion object {
        private const val CHANNEL_ID = "clipboard_translate"
        private const val NOTIFICATION_ID = 2001

        /**
         * startForegroundService requires the service to call startForeground soon after, which
         * onCreate does before it registers the clip listener.
         */
        fun start(context: Context) {
            val intent = Intent(context, ClipboardTranslateService::class.java)
            context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            val intent = Intent(context, ClipboardTranslateService::class.java)
            context.stopService(intent)
        }
    }

    /**
     * SupervisorJob keeps one failed translation from cancelling the whole scope, so later clips
     * can still launch jobs.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private var clipboardManager: ClipboardManager? = null
    private var windowManager: WindowManager? = null
    private var floatingView: TextView? = null
    /**
     * Holds the last accepted clip so that repeated change events with the same text are skipped;
     * it is also the source text passed to the notification fallback.
     */
    private var lastClip = ""
    private var translationJob: Job? = null

    private val clipListener = ClipboardManager.OnPrimaryClipChangedListener {
        val clip = clipboardManager?.primaryClip?.getItemAt(0)?.text?.toString() ?: return@OnPrimaryClipChangedListener
        // Blank clips, clips longer than 500 characters and repeats are dropped without updating
        // lastClip.
        if (clip == lastClip || clip.isBlank() || clip.length > 500) return@OnPrimaryClipChangedListener
        lastClip = clip
        translateAndShow(clip)
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("剪贴板翻译")
            .setContentText("监听中...")
            .setSmallIcon(R.drawable.ic_tab_tools)
            .build()

        startForeground(NOTIFICATION_ID, notification)

        clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboardManager?.addPrimaryClipChangedListener(clipListener)
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        clipboardManager?.removePrimaryClipChangedListener(clipListener)
        dismissFloating()
        scope.cancel()
    }

    private fun translateAndShow(text: String) {
        // Cancelling the previous job means only the newest clip's result reaches the screen when
        // clips change quickly.
        translationJob?.cancel()
        translationJob = scope.launch {
            val engine = EngineRegistry.getDefault(this@ClipboardTranslateService)
            val lang = TranslationPreferences.getTargetLang(this@ClipboardTranslateService)
            val result = engine.translate(TranslateRequest(text = text, targetLang = lang.code))
                .getOrNull() ?: return@launch

            val translated = result.translatedText
            // An engine failure or any exception from requireOutput ends the job quietly, with
            // nothing shown.
            val output = runCatching { InteractiveTranslationPolicy.requireOutput(translated) }
                .getOrNull() ?: return@launch

            // The overlay view is created and added on the main thread, so the job switches there
            // for display.
            withContext(Dispatchers.Main) {
                showFloating(output)
            }
        }
    }

    private fun showFloating(text: String) {
        // Removing the old overlay first keeps at most one bubble on screen.
        dismissFloating()

        if (!Settings.canDrawOverlays(this)) {
            // fallback: 仅通知
            NotificationHelper.notifyTranslateComplete(this, lastClip, text)
            return
        }

        val view = TextView(this).apply {
            this.text = text
            textSize = 14f
            setPadding(24, 16, 24, 16)
            setBackgroundColor(0xEE333333.toInt())
            setTextColor(Color.WHITE)
            setOnClickListener { dismissFloating() }
        }

        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL; y = 200 }

        runCatching {
            windowManager?.addView(view, params)
            floatingView = view
        }.onFailure {
            // floatingView stays null on failure, so dismissFloating will not try to remove a view
            // that was never added.
            floatingView = null
            // fallback: 通知
            NotificationHelper.notifyTranslateComplete(this, lastClip, text)
        }
    }

    private fun dismissFloating() {
        floatingView?.let { windowManager?.removeView(it) }
        floatingView = null
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(CHANNEL_ID, "剪贴板翻译", NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }
}
