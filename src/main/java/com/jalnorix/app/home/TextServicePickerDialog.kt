/*
 * Shows a bottom sheet where the user ticks translation services from two fixed groups, keeping
 * its own working copy of the chosen ids and reporting changes through callbacks. Construction
 * inflates the sheet and builds one checkable row per item into the free and advanced containers.
 * Each time the sheet is shown it is forced to full height and fully expanded. Taps go through
 * toggle, which refuses ids outside selectableIds, keeps at least one free service selected, and
 * only then flips the box and reports the new set to onChanged.
 */
package com.jalnorix.app.home

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.jalnorix.app.R

class TextServicePickerDialog(
    context: Context,
    selectedIds: Set<String>,
    private val selectableIds: Set<String>,
    private val onUnavailable: (String) -> Unit,
    private val onChanged: (Set<String>) -> Unit,
) : BottomSheetDialog(context) {

    private data class Item(val id: String, val label: String)

    private val freeItems = listOf(
        Item("imt_hymt", "Free Translation Service"),
        Item("google", "Google Translate"),
        Item("microsoft", "Microsoft Translator"),
    )

    private val advancedItems = listOf(
        Item("imt_babelfast", "BabelFast (Beta)"),
        Item("imt_deepseek", "DeepSeek-V4.1-Flash"),
        Item("imt_gpt", "GPT-5.6 Luna"),
        Item("imt_claude", "Claude Haiku 4.5"),
        Item("imt_gemini", "Gemini 3 Flash"),
        Item("imt_plamo", "PLaMo 2.2 Prime"),
        Item("imt_grok", "Grok 4.3"),
        Item("deepl", "DeepL Pro"),
        Item("imt_zhipu", "GLM-4.7"),
        Item("imt_qwen", "Qwen 3.5 Plus"),
    )

    /**
     * This is declared before init because populate reads it, along with both item lists, to set
     * each box's starting state, and property initializers and init blocks run in source order.
     */
    private val selected = selectedIds.toMutableSet()

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_text_service_picker, null)
        setContentView(view)
        view.findViewById<ImageView>(R.id.btnClose).setOnClickListener { dismiss() }
        populate(view.findViewById(R.id.freeServices), freeItems)
        populate(view.findViewById(R.id.advancedServices), advancedItems)
        /**
         * The frame is made transparent so only the inflated layout's own background shows.
         * skipCollapsed makes a downward drag hide the sheet instead of stopping at a collapsed
         * height.
         */
        setOnShowListener {
            alignOriginalWindow()
            findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)?.apply {
                background = ColorDrawable(Color.TRANSPARENT)
                layoutParams = layoutParams.apply { height = ViewGroup.LayoutParams.MATCH_PARENT }
            }
            behavior.apply {
                state = BottomSheetBehavior.STATE_EXPANDED
                skipCollapsed = true
                isDraggable = true
            }
        }
    }

    private fun populate(container: LinearLayout, items: List<Item>) {
        items.forEachIndexed { index, item ->
            val row = LayoutInflater.from(context).inflate(R.layout.item_text_service_picker, container, false)
            val check = row.findViewById<CheckBox>(R.id.serviceCheck)
            check.buttonTintList = null
            check.isChecked = selected.contains(item.id)
            row.findViewById<ImageView>(R.id.serviceIcon).setImageResource(SelectedServiceIconsView.iconFor(item.id))
            row.findViewById<TextView>(R.id.serviceName).text = item.label
            row.contentDescription = item.label
            // The whole row is clickable and hands its own box to toggle, which sets the checked
            // state from selected once the rules pass.
            row.setOnClickListener { toggle(item, check) }
            container.addView(row)
            // Dividers go only between rows, so a group of three rows gets two dividers.
            if (index != items.lastIndex) {
                val divider = View(context).apply {
                    setBackgroundColor(0xFFF7F7F7.toInt())
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        dp(2),
                    ).apply {
                        marginStart = dp(16)
                        marginEnd = dp(16)
                    }
                }
                container.addView(divider)
            }
        }
    }

    private fun toggle(item: Item, check: CheckBox) {
        if (item.id !in selectableIds) {
            // Unselectable ids are reported before any selection rule is checked, so tapping such
            // an id never changes selected.
            onUnavailable(item.id)
            return
        }
        if (item.id in selected) {
            val freeIds = freeItems.mapTo(HashSet()) { it.id }
            // Only free ids in selected are counted. With selected {imt_hymt, imt_gpt}, tapping
            // imt_hymt finds one free id, so the toast is shown and nothing is removed; with two
            // free ids selected, the removal goes ahead.
            if (item.id in freeIds && selected.count { it in freeIds } <= 1) {
                Toast.makeText(context, "Keep at least one free translation service", Toast.LENGTH_SHORT).show()
                return
            }
            selected.remove(item.id)
        } else {
            selected.add(item.id)
        }
        check.isChecked = item.id in selected
        // toSet() hands the callback a separate snapshot, so later toggles do not change a set the
        // caller already holds.
        onChanged(selected.toSet())
    }

    /**
     * This rounds to the nearest pixel: at density 2.75, dp(2) is 2 × 2.75 + 0.5 = 6.0, giving 6.
     */
    private fun dp(value: Int): Int {
        return (value * context.resources.displayMetrics.density + 0.5f).toInt()
    }
}
