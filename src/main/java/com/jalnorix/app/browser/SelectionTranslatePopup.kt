/*
 * Shows a popup at a given spot over an anchor view and fills it with a translation of the
 * selected text. show first dismisses any earlier popup, checks the input, then opens the window
 * with a spinner. It then launches a coroutine on the caller's lifecycle scope that streams or
 * fetches the result from the default engine. dismiss cancels that job and closes the window, so
 * each instance keeps one popup and one job at most.
 */
package com.jalnorix.app.browser

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.LifecycleCoroutineScope

import com.jalnorix.app.R
import com.jalnorix.app.translate.TranslationPreferences
import com.jalnorix.app.translate.engine.EngineRegistry
import com.jalnorix.app.translate.engine.InteractiveTranslationPolicy
import com.jalnorix.app.translate.engine.TranslateRequest

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SelectionTranslatePopup(
    private val context: Context,
    private val scope: LifecycleCoroutineScope
) {
    private var popup: PopupWindow? = null

    fun show(anchor: View, selectedText: String, x: Int, y: Int) {
        dismiss()
        // If requireInput throws, show returns here with no popup, and the earlier one has already
        // been dismissed above.
        val input = runCatching { InteractiveTranslationPolicy.requireInput(selectedText.trim()) }.getOrElse { return }
        val contentView = LayoutInflater.from(context)
            .inflate(R.layout.popup_selection_translate, FrameLayout(context), false)
        val tvResult = contentView.findViewById<TextView>(R.id.tvPopupResult)
        val progress = contentView.findViewById<ProgressBar>(R.id.progressPopup)

        // Width follows the anchor but is capped at 600 px: an anchor of 1080 gives 600, one of
        // 400 gives 400.
        val popupWidth = (anchor.width).coerceAtMost(600)
        // The fourth argument makes the window focusable.
        val window = PopupWindow(contentView, popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true).apply {
            elevation = 8f
            isOutsideTouchable = true
            setBackgroundDrawable(null)
        }
        popup = window
        window.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y)

        tvResult.text = ""
        progress.visibility = View.VISIBLE

        val engine = EngineRegistry.getDefault(context)
        val targetLang = TranslationPreferences.getTargetLang(context).code
        val request = TranslateRequest(text = input, targetLang = targetLang)

        // The job is kept so that dismiss, or the next show, can cancel a translation still in
        // progress.
        translationJob = scope.launch {
            try {
                if (engine.supportsStream) {
                    val output = StringBuilder()
                    // Each chunk goes both to the buffer and to the view, and the spinner is
                    // hidden once the first chunk arrives.
                    engine.translateStream(request).collect { chunk ->
                        InteractiveTranslationPolicy.append(output, chunk)
                        tvResult.append(chunk)
                        progress.visibility = View.GONE
                    }
                    // The full streamed text is checked only after the stream ends, and a failure
                    // here replaces the partial text with the error message.
                    InteractiveTranslationPolicy.requireOutput(output.toString())
                } else {
                    val result = engine.translate(request)
                    progress.visibility = View.GONE
                    tvResult.text = InteractiveTranslationPolicy.requireOutput(result.getOrThrow().translatedText)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                progress.visibility = View.GONE
                tvResult.text = "翻译失败: ${InteractiveTranslationPolicy.error(e)}"
            }
        }
    }

    private var translationJob: Job? = null

    /**
     * The null checks make this do nothing before the first show.
     */
    fun dismiss() {
        translationJob?.cancel()
        popup?.dismiss()
        popup = null
    }
}
