/*
 * Shows a translation inside a view that inflates the same result layout as the overlay window. It
 * performs no translation itself: callers supply both texts through `setContent`. The copy button
 * puts the result text on the clipboard, and the close button only calls `onDismiss`, so removing
 * the view is up to whoever set the callback.
 */
package com.jalnorix.app.float_

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView

import com.jalnorix.app.R

/**
 * 翻译结果悬浮条
 */
class TranslateResultFloatView(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private val tvSource: TextView
    private val tvResult: TextView

    /**
     * Clicking close does nothing while this is null.
     */
    var onDismiss: (() -> Unit)? = null

    init {
        // Inflating with attachToRoot true makes the layout's views children of this FrameLayout,
        // so the lookups below find them.
        LayoutInflater.from(context).inflate(R.layout.float_translate_result, this, true)
        tvSource = findViewById(R.id.tvSourceText)
        tvResult = findViewById(R.id.tvResultText)

        findViewById<ImageButton>(R.id.btnCloseFloat).setOnClickListener {
            onDismiss?.invoke()
        }
        findViewById<ImageButton>(R.id.btnCopyResult).setOnClickListener {
            val clip = ClipData.newPlainText("translate", tvResult.text)
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(clip)
        }
    }

    fun setContent(original: String, translated: String) {
        tvSource.text = original
        tvResult.text = translated
    }
}
