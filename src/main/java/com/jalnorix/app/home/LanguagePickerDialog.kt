/*
 * A bottom-sheet dialog lists the supported languages, optionally preceded by an "auto" entry, and
 * passes the tapped entry's code to onSelected before dismissing itself. allItems is built once at
 * construction. The search field filters that fixed list and hands the result to LanguageAdapter,
 * which copies it and redraws every row. When the sheet is shown it gets the shared window
 * styling, a transparent full-height sheet, and opens fully expanded.
 */
package com.jalnorix.app.home

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.jalnorix.app.R
import com.jalnorix.app.translate.TranslationPreferences

class LanguagePickerDialog(
    context: Context,
    private val selectedCode: String,
    includeAutoDetect: Boolean,
    private val onSelected: (String) -> Unit
) : BottomSheetDialog(context) {
    private data class Item(val code: String, val label: String)

    private val allItems = buildList {
        /**
         * The auto entry is added before the supported languages, so it always heads the list, and
         * its code "auto" is what onSelected receives when it is chosen.
         */
        if (includeAutoDetect) add(Item("auto", "Auto Detect"))
        TranslationPreferences.getSupportedLanguages().forEach { add(Item(it.code, it.name)) }
    }

    /**
     * Property initializers run in declaration order before the init block, so allItems and this
     * adapter already exist when init wires up the list.
     */
    private val adapter = LanguageAdapter(selectedCode) { item ->
        onSelected(item.code)
        dismiss()
    }

    init {
        val content = LayoutInflater.from(context).inflate(R.layout.dialog_language_picker, null)
        setContentView(content)
        content.findViewById<ImageView>(R.id.btnClose).setOnClickListener { dismiss() }

        val list = content.findViewById<RecyclerView>(R.id.languageList)
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = adapter
        // Fills the list with every item up front; without this the list stays empty until the
        // user types.
        adapter.replace(allItems)

        val search = content.findViewById<EditText>(R.id.searchInput)
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Trimming and lowercasing make matching case-insensitive. For example, a query of
                // " EN " becomes "en" and would match an item labelled "English" or coded "en". A
                // blank query restores the full list.
                val query = (s?.toString().orEmpty()).trim().lowercase()
                val filtered = if (query.isEmpty()) allItems else allItems.filter {
                    it.label.lowercase().contains(query) || it.code.lowercase().contains(query)
                }
                adapter.replace(filtered)
            }
            override fun afterTextChanged(s: Editable?) = Unit
        })

        // Window and sheet tweaks run in the show listener because the window and the
        // design_bottom_sheet view are in place by then; if that view is not found, ?.let skips
        // the sheet changes.
        setOnShowListener {
            alignOriginalWindow()
            findViewById<android.widget.FrameLayout>(
                com.google.android.material.R.id.design_bottom_sheet
            )?.let { sheet ->
                sheet.background = android.graphics.drawable.ColorDrawable(
                    android.graphics.Color.TRANSPARENT
                )
                // 让 sheet 占满窗口高度
                val params = sheet.layoutParams
                params.height = ViewGroup.LayoutParams.MATCH_PARENT
                sheet.layoutParams = params
            }
            // Starting expanded with skipCollapsed set means a downward drag hides the sheet
            // instead of stopping at a collapsed height, and dragging stays enabled so that swipe
            // can dismiss it.
            behavior.state = com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED
            behavior.skipCollapsed = true
            behavior.isDraggable = true
        }
    }

    private class LanguageAdapter(
        private val selectedCode: String,
        private val onClick: (Item) -> Unit
    ) : RecyclerView.Adapter<LanguageAdapter.ViewHolder>() {
        private val items = mutableListOf<Item>()

        /**
         * Copies the incoming list into the adapter's own list. Clearing therefore never empties
         * the caller's list, even when it passes allItems itself. notifyDataSetChanged then
         * rebinds all rows.
         */
        fun replace(updated: List<Item>) {
            items.clear()
            items.addAll(updated)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_language_picker, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            holder.name.text = item.label
            // Both branches set a color, so a recycled row that was highlighted earlier is reset
            // when it is bound to a different language.
            holder.name.setTextColor(
                if (item.code == selectedCode) 0xFFEA4C89.toInt() else 0xFF333333.toInt()
            )
            // The listener is reset on every bind, so a recycled view reports the item it
            // currently shows.
            holder.itemView.setOnClickListener { onClick(item) }
        }

        override fun getItemCount(): Int = items.size

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val name: TextView = view.findViewById(R.id.languageName)
        }
    }
}
