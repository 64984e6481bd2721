/*
 * Shows a translation in an overlay window. `show` removes any existing overlay, inflates the
 * result layout, wires its buttons, starts the translation and then attaches the view to the
 * window manager. The translation runs on a background dispatcher and then returns to the main
 * thread to fill in the result or an error message, and on success it posts a completion event.
 * `dismiss` cancels the running translation and detaches the view, so `rootView` being non-null is
 * what `isShowing` reports.
 */
package com.jalnorix.app.float_

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import com.jalnorix.app.R
import com.jalnorix.app.core.AppEvent
import com.jalnorix.app.core.EventBus
import com.jalnorix.app.translate.engine.EngineRegistry
import com.jalnorix.app.translate.engine.TranslateRequest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 翻译结果悬浮窗
 * 在屏幕底部显示翻译结果（半透明小窗）
 * 使用 WindowManager TYPE_APPLICATION_OVERLAY 实现
 */
class TranslateFloatWindow(private val context: Context) {

    private val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private var rootView: View? = null
    /**
     * Coroutines start on the main thread, so the view updates after `withContext` returns run
     * there.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())
    private var translateJob: Job? = null

    private val layoutParams = WindowManager.LayoutParams().apply {
        type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        format = PixelFormat.TRANSLUCENT
        // Touches outside this window go on to the windows behind it, and outside touches are
        // reported to it.
        flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
        width = WindowManager.LayoutParams.MATCH_PARENT
        height = WindowManager.LayoutParams.WRAP_CONTENT
        gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
    }

    fun show(sourceText: String, sourceLang: String, targetLang: String) {
        // Clearing the old overlay first cancels its translation and removes its view, so overlays
        // don't stack and an old job can't write into a detached view.
        if (rootView != null) dismiss()

        // The temporary FrameLayout only supplies layout params for inflation, and the view is not
        // attached to it because the window manager attaches it instead.
        rootView = LayoutInflater.from(context)
            .inflate(R.layout.float_translate_result, FrameLayout(context), false)
        // Must follow the assignment above, because `setupView` returns early while `rootView` is
        // null.
        setupView(sourceText, sourceLang, targetLang)
        wm.addView(rootView, layoutParams)
    }

    private fun setupView(sourceText: String, sourceLang: String, targetLang: String) {
        val v = rootView ?: return
        val tvSource = v.findViewById<TextView>(R.id.tvSourceText)
        val tvResult = v.findViewById<TextView>(R.id.tvResultText)
        val progress = v.findViewById<ProgressBar>(R.id.progressTranslate)
        val btnClose = v.findViewById<ImageButton>(R.id.btnCloseFloat)
        val btnCopy = v.findViewById<ImageButton>(R.id.btnCopyResult)

        tvSource.text = sourceText

        btnClose.setOnClickListener { dismiss() }

        btnCopy.setOnClickListener {
            val clip = ClipData.newPlainText("translate", tvResult.text)
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(clip)
        }

        // 执行翻译
        progress.visibility = View.VISIBLE
        tvResult.text = ""
        // The job is kept so `dismiss` can cancel it, and a cancelled job stops when `withContext`
        // returns, before it touches the views.
        translateJob = scope.launch {
            val engine = EngineRegistry.getDefault(context)
            val result = withContext(Dispatchers.IO) {
                engine.translate(
                    TranslateRequest(
                        text = sourceText,
                        sourceLang = sourceLang,
                        targetLang = targetLang
                    )
                )
            }
            progress.visibility = View.GONE
            result.onSuccess {
                tvResult.text = it.translatedText
                // The event is posted only on success, so a failed translation never reports
                // completion.
                EventBus.post(AppEvent.TranslationCompleted(sourceText, it.translatedText))
            }
            result.onFailure {
                tvResult.text = "翻译失败，请检查网络或翻译服务设置"
            }
        }
    }

    fun dismiss() {
        translateJob?.cancel()
        // Immediate removal takes the view off the screen before `rootView` is cleared, and a
        // second call does nothing because `rootView` is already null.
        rootView?.let { wm.removeViewImmediate(it) }
        rootView = null
    }

    fun isShowing() = rootView != null
}
