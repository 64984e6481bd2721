/*
 * A bottom sheet shows one engine's full translation with that engine's icon and name. The copy
 * button and a long press on the text copy the translation to the clipboard, and the close button
 * dismisses the sheet. On show it calls alignOriginalWindow, then makes the Material sheet
 * container transparent and full height. It also forces the expanded state with collapsing
 * skipped, so the sheet moves only between expanded and hidden.
 */
package com.jalnorix.app.home

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.jalnorix.app.R

/**
 * 展示单个引擎完整译文的底部弹层，支持复制与关闭。
 */
class ExpandedTranslationDialog(
    context: Context,
    engineId: String,
    engineName: String,
    private val translatedText: String,
) : BottomSheetDialog(context) {

    init {
        // Inflating with a null parent means the layout root's own layout params aren't applied
        // before setContentView wraps it.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_expanded_translation, null)
        setContentView(view)

        // The icon resource is chosen from engineId through SelectedServiceIconsView.iconFor.
        view.findViewById<ImageView>(R.id.modelIcon)
            .setImageResource(SelectedServiceIconsView.iconFor(engineId))
        view.findViewById<TextView>(R.id.modelName).text = engineName
        // 长按译文可复制
        val translationTextView = view.findViewById<TextView>(R.id.translationText)
        translationTextView.text = translatedText
        // Returning true consumes the long press so no further click handling runs.
        translationTextView.setOnLongClickListener {
            copyTranslation()
            true
        }

        view.findViewById<ImageButton>(R.id.btnClose).setOnClickListener { dismiss() }
        view.findViewById<ImageButton>(R.id.btnCopy).setOnClickListener { copyTranslation() }

        // These adjustments run each time the dialog is shown, not once at construction.
        setOnShowListener {
            alignOriginalWindow()
            // sheet 容器背景透明并填满可用高度
            val sheet = findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
            // The container lookup may yield null, in which case only the behavior settings below
            // are applied.
            if (sheet != null) {
                sheet.background = ColorDrawable(Color.TRANSPARENT)
                // Reassigning layoutParams makes the view request a new layout with the
                // MATCH_PARENT height.
                sheet.layoutParams = sheet.layoutParams.apply { height = ViewGroup.LayoutParams.MATCH_PARENT }
            }
            behavior.apply {
                state = BottomSheetBehavior.STATE_EXPANDED
                skipCollapsed = true   // 只有展开 / 隐藏两态
                isDraggable = true
            }
        }
    }

    private fun copyTranslation() {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip carries the full translatedText with the label "translation", and a short toast
        // confirms the copy.
        clipboard.setPrimaryClip(ClipData.newPlainText("translation", translatedText))
        Toast.makeText(context, "Copied", Toast.LENGTH_SHORT).show()
    }
}
