package com.jalnorix.app.service

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.FrameLayout
import android.widget.TextView

import com.jalnorix.app.R
import com.jalnorix.app.core.AppEvent
import com.jalnorix.app.core.EventBus
import com.jalnorix.app.engine.ImageOcrPipeline
import com.jalnorix.app.translate.TranslationPreferences
import com.jalnorix.app.translate.engine.EngineRegistry
import com.jalnorix.app.translate.engine.InteractiveTranslationPolicy
import com.jalnorix.app.translate.engine.TranslateRequest

import java.util.LinkedHashSet
import java.util.concurrent.CancellationException

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class GlobalTranslateAccessibilityService : AccessibilityService() {

    companion object {
        private const val TAG = "GlobalTranslateA11y"

        /**
         * Read by other components, possibly from other threads.
         */
        @Volatile
        private var running = false

        val isRunning: Boolean get() = running
    }

    private var enabled = true
    private var windowManager: WindowManager? = null
    private var resultView: View? = null
    private var triggerView: View? = null
    private var inputActionView: View? = null
    private var inputActionParams: WindowManager.LayoutParams? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var translationJob: Job? = null

    private var focusedInputNode: AccessibilityNodeInfo? = null

    override fun onServiceConnected() {
        super.onServiceConnected()
        running = true
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        Log.d(TAG, "Service connected")

        // notificationTimeout batches events of the same type to at most one per 200 ms.
        serviceInfo = serviceInfo.apply {
            eventTypes =
                AccessibilityEvent.TYPE_VIEW_FOCUSED or
                    AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED or
                    AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED or
                    AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
            feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC
            flags = AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS or
                AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS or
                AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS
            notificationTimeout = 200
        }

        EventBus.post(AppEvent.AccessibilityServiceStateChanged(true))
        showTriggerBubble()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // This gates event handling only; the trigger bubble stays usable.
        if (!enabled || event == null) return

        when (event.eventType) {
            AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED ->
                handleContentChanged(event)
            AccessibilityEvent.TYPE_VIEW_FOCUSED,
            AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED ->
                handleInputEvent(event)
            // The input button belongs to a field in the previous window, so it is hidden on
            // window changes.
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED -> {
                dismissInputAction()
                handleWindowChanged(event)
            }
        }
    }

    private fun handleInputEvent(event: AccessibilityEvent) {
        val node = event.source ?: return
        if (!isSafeEditableNode(node)) {
            node.recycleCompat()
            // A text change from a non-editable or password node leaves the button in place; only
            // a focus move away hides it.
            if (event.eventType == AccessibilityEvent.TYPE_VIEW_FOCUSED) {
                dismissInputAction()
            }
            return
        }

        val text = node.text?.toString()?.trim().orEmpty()
        // An empty field hides the button and drops the held node, so nothing is offered for
        // translation.
        if (text.isBlank()) {
            node.recycleCompat()
            dismissInputAction()
            return
        }

        // Only one focused node is held. The previous one is recycled before it is replaced, and
        // dismissInputAction recycles the last one. On this path the source node is kept, not
        // recycled.
        focusedInputNode?.recycleCompat()
        focusedInputNode = node
        showInputAction(node)
    }

    private fun isSafeEditableNode(node: AccessibilityNodeInfo): Boolean {
        if (!node.isEditable || node.isPassword) return false
        // Fields can declare a password variation in inputType without setting isPassword, so both
        // are checked.
        val variation = node.inputType and InputType.TYPE_MASK_VARIATION
        val sensitiveVariations = setOf(
            InputType.TYPE_TEXT_VARIATION_PASSWORD,
            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
            InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD,
            InputType.TYPE_NUMBER_VARIATION_PASSWORD
        )
        return variation !in sensitiveVariations
    }

    private fun handleWindowChanged(event: AccessibilityEvent) {
        val pkg = event.packageName?.toString() ?: return
        Log.d(TAG, "Window changed: ${pkg.take(80)}")
    }

    /**
     * Extract selected text from the event and show translation.
     */
    private fun handleContentChanged(event: AccessibilityEvent) {
        val node = event.source ?: return
        val selectedText = extractSelectedText(node)
        // Fewer than 2 characters, such as a single tapped character, does not trigger a
        // translation.
        if (!selectedText.isNullOrBlank() && selectedText.length >= 2) {
            showTranslationBubble(selectedText)
        }
        node.recycleCompat()
    }

    private fun extractSelectedText(node: AccessibilityNodeInfo): String? {
        val text = node.text?.toString() ?: return null
        val start = node.textSelectionStart
        val end = node.textSelectionEnd

        // Both indices are -1 when there is no selection. start < end requires a non-empty
        // selection, and end <= length rejects stale indices. For example, "hello" with 1..3 gives
        // "el".
        if (start in 0..<end && end <= text.length) {
            return text.substring(start, end)
        }
        return null
    }

    fun setEnabled(enable: Boolean) {
        enabled = enable
    }

    private fun showTranslationBubble(text: String) {
        dismissResult()
        translationJob?.cancel()
        showBubbleOverlay("正在翻译…", autoDismissMillis = 0)

        translationJob = scope.launch {
            val translation = async(Dispatchers.IO) {
                val engine = EngineRegistry.getDefault(this@GlobalTranslateAccessibilityService)
                val sourceLang = TranslationPreferences.getSourceLangCode(this@GlobalTranslateAccessibilityService)
                val targetLang = TranslationPreferences.getTargetLang(this@GlobalTranslateAccessibilityService).code
                // Requests are capped at 1500 characters.
                val request = TranslateRequest(text.take(1500), sourceLang, targetLang)
                runCatching { engine.translate(request).getOrNull()?.translatedText }
                    .getOrNull()?.takeIf { it.isNotBlank() }
                    ?.let { runCatching { InteractiveTranslationPolicy.requireOutput(it) }.getOrNull() }
            }
            val result = withTimeoutOrNull(15_000) { translation.await() }
            // The timeout only abandons the await. The async child would keep running and hold the
            // launch open, so it is cancelled here.
            if (!translation.isCompleted) translation.cancel()
            dismissResult()
            if (result != null) {
                showBubbleOverlay(result)
            } else {
                showBubbleOverlay("翻译失败，请检查网络或翻译服务设置", autoDismissMillis = 6000)
            }
        }
    }

    private fun showInputAction(node: AccessibilityNodeInfo) {
        val wm = windowManager ?: return
        val bounds = Rect().also { node.getBoundsInScreen(it) }
        if (bounds.isEmpty) return

        // 56 dp in pixels, e.g. 154 px at density 2.75.
        val size = (56 * resources.displayMetrics.density).toInt()
        // The params are reused so later focus events move the same window; dismissInputAction
        // clears them.
        val params = inputActionParams ?: WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            inputActionParams = this
        }
        // The button sits on the field's top-right corner, raised by half its size, and is clamped
        // so it stays on screen. For example, right 1000, top 400 and size 154 give x 846 and y
        // 323.
        params.x = (bounds.right - size).coerceAtLeast(0)
        params.y = (bounds.top - size / 2).coerceAtLeast(0)

        val existing = inputActionView
        if (existing != null) {
            runCatching { wm.updateViewLayout(existing, params) }
            return
        }
        val view = LayoutInflater.from(this).inflate(R.layout.floating_bubble, FrameLayout(this), false)
        view.contentDescription = "Translate input text"
        view.setOnClickListener { translateFocusedInput() }
        val added = runCatching { wm.addView(view, params) }
        // The view is recorded only after a successful add, so a failed add is retried on the next
        // event.
        if (added.isSuccess) inputActionView = view
    }

    private fun translateFocusedInput() {
        val node = focusedInputNode ?: return
        // refresh() returns false once the node no longer exists. The field is checked again
        // because it may have turned into a password field since it gained focus.
        if (!runCatching { node.refresh() }.getOrDefault(false) || !isSafeEditableNode(node)) {
            dismissInputAction()
            return
        }
        val fieldText = node.text?.toString()?.trim().orEmpty()
        val text = fieldText.take(1500)
        if (text.isBlank()) return

        translationJob?.cancel()
        dismissResult()
        showBubbleOverlay("正在翻译…", autoDismissMillis = 0)
        translationJob = scope.launch {
            val translation = async(Dispatchers.IO) {
                val engine = EngineRegistry.getDefault(this@GlobalTranslateAccessibilityService)
                val sourceLang = TranslationPreferences.getSourceLangCode(this@GlobalTranslateAccessibilityService)
                val targetLang = TranslationPreferences.getTargetLang(this@GlobalTranslateAccessibilityService).code
                val request = TranslateRequest(text, sourceLang, targetLang)
                runCatching { engine.translate(request).getOrNull()?.translatedText }
                    .getOrNull()?.takeIf { it.isNotBlank() }
                    ?.let { runCatching { InteractiveTranslationPolicy.requireOutput(it) }.getOrNull() }
            }
            val result = withTimeoutOrNull(15_000) { translation.await() }
            if (!translation.isCompleted) translation.cancel()
            dismissResult()

            // The field may be gone after waiting up to 15 s, so the node is refreshed again
            // before writing. SET_TEXT replaces the whole field with the translation of its
            // trimmed text, at most the first 1500 characters; any text past those is kept after it.
            if (result != null && runCatching { node.refresh() }.getOrDefault(false)) {
                val args = Bundle().apply {
                    putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, result + fieldText.drop(text.length))
                }
                val replaced = node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)
                showBubbleOverlay(
                    translatedText = if (replaced) "输入框翻译完成" else result,
                    autoDismissMillis = if (replaced) 3_000 else 8_000
                )
            } else {
                showBubbleOverlay("翻译失败，请检查网络或翻译服务设置", autoDismissMillis = 6000)
            }
        }
    }

    private fun dismissInputAction() {
        inputActionView?.let { runCatching { windowManager?.removeView(it) } }
        inputActionView = null
        inputActionParams = null
        focusedInputNode?.recycleCompat()
        focusedInputNode = null
    }

    private fun showBubbleOverlay(translatedText: String, autoDismissMillis: Long = 8_000) {
        val wm = windowManager ?: return
        // The service context has no app theme, so the layout is inflated through a themed
        // wrapper.
        val themedContext = ContextThemeWrapper(this, R.style.Theme_JalnoRix)
        val view = runCatching {
            LayoutInflater.from(themedContext).inflate(
                R.layout.overlay_translate_bubble,
                FrameLayout(themedContext),
                false
            )
        }.onFailure { throwable ->
            Log.w(TAG, "Unable to inflate translation overlay", throwable)
        }.getOrNull() ?: return
        val tvText = view.findViewById<TextView>(R.id.tvBubbleText)
        tvText.text = translatedText
        view.setOnClickListener { dismissResult() }

        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            y = 200
        }

        val added = runCatching { wm.addView(view, params) }
        if (added.isFailure) {
            Log.w(TAG, "Unable to show translation overlay")
            return
        }
        // Only one result bubble is tracked, so callers dismiss the old one before showing
        // another.
        resultView = view

        // A value of 0 keeps the bubble until something dismisses it. The timer removes only its
        // own bubble, not a newer one shown since.
        if (autoDismissMillis > 0) view.postDelayed({ if (resultView === view) dismissResult() }, autoDismissMillis)
    }

    private fun showTriggerBubble() {
        if (triggerView != null) return
        val wm = windowManager ?: return
        val view = LayoutInflater.from(this).inflate(
            R.layout.floating_bubble,
            FrameLayout(this),
            false
        )
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.CENTER_VERTICAL or Gravity.END
            x = 12
        }
        var downX = 0f
        var downY = 0f
        var startX = 0
        var startY = 0
        var moved = false
        view.setOnClickListener { translateVisibleScreen() }
        view.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.rawX
                    downY = event.rawY
                    startX = params.x
                    startY = params.y
                    moved = false
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - downX
                    val dy = event.rawY - downY
                    // Moving more than 10 px on either axis marks a drag until the next
                    // ACTION_DOWN, so lifting after a drag does not click.
                    moved = moved || abs(dx) > 10 || abs(dy) > 10
                    // Gravity is END, so horizontal offset grows to the left
                    params.x = (startX - dx).toInt()
                    params.y = (startY + dy).toInt()
                    wm.updateViewLayout(view, params)
                }
                // The listener consumes the events, so the click has to be fired by hand.
                MotionEvent.ACTION_UP -> if (!moved) view.performClick()
                else -> return@setOnTouchListener false
            }
            true
        }
        val added = runCatching { wm.addView(view, params) }
        if (added.isFailure) {
            Log.w(TAG, "Unable to show trigger overlay")
            return
        }
        triggerView = view
    }

    private fun translateVisibleScreen() {
        dismissResult()
        // Screenshot OCR is preferred. capture() returns false when it did not start, and then the
        // accessibility tree is read instead.
        if (ScreenCaptureService.isReady()) {
            val capturing = ScreenCaptureService.capture { result ->
                result.onSuccess { bitmap ->
                    showBubbleOverlay("正在识别屏幕文字…", autoDismissMillis = 0)
                    translateCapturedScreen(bitmap)
                }
                result.exceptionOrNull()?.let {
                    showBubbleOverlay("屏幕截图失败，请重新授权", autoDismissMillis = 5000)
                }
            }
            if (capturing) return
            dismissResult()
        }

        val root = rootInActiveWindow ?: run {
            showBubbleOverlay("暂时无法读取当前屏幕", autoDismissMillis = 4000)
            return
        }
        // Insertion order is kept and repeated strings are dropped, so text shown in several nodes
        // appears once.
        val lines = linkedSetOf<String>()
        collectVisibleText(lines, root)
        root.recycleCompat()
        val text = lines.joinToString("\n").take(1500)
        if (text.isNotBlank()) showTranslationBubble(text) else {
            dismissResult()
            showBubbleOverlay("当前屏幕没有可翻译文字", autoDismissMillis = 4000)
        }
    }

    private fun collectVisibleText(lines: LinkedHashSet<String>, node: AccessibilityNodeInfo) {
        val text = node.text?.toString()?.trim()
        if (!text.isNullOrBlank() && text.length >= 2) lines.add(text)
        for (index in 0 until node.childCount) {
            val child = node.getChild(index) ?: continue
            // Each child is recycled after its subtree is walked, even if the walk throws; the
            // caller recycles the root.
            try { collectVisibleText(lines, child) } finally { child.recycleCompat() }
        }
    }

    private fun translateCapturedScreen(bitmap: Bitmap) {
        translationJob?.cancel()
        translationJob = scope.launch {
            var rendered: Bitmap? = null
            try {
                // Source codes map to an OCR script; any other code uses the Latin recognizer.
                val language = when (TranslationPreferences.getSourceLangCode(this@GlobalTranslateAccessibilityService)) {
                    "ja" -> ImageOcrPipeline.SourceLang.JAPANESE
                    "ko" -> ImageOcrPipeline.SourceLang.KOREAN
                    "zh-CN", "zh-TW" -> ImageOcrPipeline.SourceLang.CHINESE
                    else -> ImageOcrPipeline.SourceLang.LATIN
                }
                val result = withContext(Dispatchers.Default) {
                    ImageOcrPipeline(this@GlobalTranslateAccessibilityService).process(bitmap, language)
                }
                rendered = result.renderedBitmap
                val text = result.blocks.asSequence()
                    .map { it.translation.trim() }
                    .filter { it.isNotEmpty() }
                    .distinct()
                    .joinToString("\n")
                    .take(1_500)
                dismissResult()
                if (text.isBlank()) {
                    showBubbleOverlay("当前屏幕没有可翻译文字", autoDismissMillis = 5000)
                } else {
                    showBubbleOverlay(text, autoDismissMillis = 10_000)
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                Log.w(TAG, "Screen OCR failed", error)
                dismissResult()
                showBubbleOverlay("屏幕文字识别或翻译失败", autoDismissMillis = 6_000)
            } finally {
                // The OCR result can hand back the input bitmap itself, so the rendered bitmap is
                // recycled only when it is a different object. That way the same bitmap is never
                // recycled twice. Both bitmaps are released on success, failure and cancellation
                // alike.
                if (rendered !== bitmap) rendered?.recycle()
                if (!bitmap.isRecycled) bitmap.recycle()
            }
        }
    }

    private fun dismissResult() {
        resultView?.let {
            runCatching { windowManager?.removeView(it) }
        }
        resultView = null
    }

    /**
     * recycle() is deprecated from API 33 and is called only on 32 and below.
     */
    private fun AccessibilityNodeInfo.recycleCompat() {
        @Suppress("DEPRECATION")
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) recycle()
    }

    override fun onInterrupt() {
        Log.d(TAG, "Service interrupted")
    }

    override fun onDestroy() {
        // Overlays are removed and jobs cancelled before the scope ends, so no pending job adds a
        // window after destruction.
        running = false
        dismissResult()
        triggerView?.let { runCatching { windowManager?.removeView(it) } }
        triggerView = null
        dismissInputAction()
        translationJob?.cancel()
        scope.cancel()
        EventBus.post(AppEvent.AccessibilityServiceStateChanged(false))
        super.onDestroy()
    }
}
