/*
 * Lists past translations by source text in a full-height bottom sheet. Tapping a row passes the
 * entry to onSelected and closes the sheet. Tapping its remove icon runs the caller's suspend
 * delete on the IO dispatcher inside the supplied scope, then drops the row from the adapter and
 * toggles the empty placeholder. The adapter holds its own mutable copy of the list, so the
 * caller's list is not changed by removals.
 */
package com.jalnorix.app.home

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.jalnorix.app.R
import com.jalnorix.app.data.TranslationHistory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TranslationHistoryDialog(
    context: Context,
    history: List<TranslationHistory>,
    private val scope: CoroutineScope,
    private val delete: suspend (TranslationHistory) -> Unit,
    private val onSelected: (TranslationHistory) -> Unit
) : BottomSheetDialog(context) {

    /**
     * Inflated without a parent and attached to the dialog by setContentView in init.
     */
    private val content = LayoutInflater.from(context).inflate(R.layout.dialog_translation_history, null)
    private val historyCard = content.findViewById<View>(R.id.historyCard)
    private val emptyHistory = content.findViewById<View>(R.id.emptyHistory)
    /**
     * toMutableList makes a new list, so only this copy loses removed items.
     */
    private val adapter = HistoryAdapter(
        items = history.toMutableList(),
        onClick = { select(it) },
        onRemove = { remove(it) }
    )

    init {
        setContentView(content)
        content.findViewById<ImageView>(R.id.btnClose).setOnClickListener {
            dismiss()
        }

        content.findViewById<RecyclerView>(R.id.historyList).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@TranslationHistoryDialog.adapter
        }
        // Shows the placeholder at once when the dialog opens with no history.
        updateEmptyState()

        // The sheet container exists only once the dialog is shown, so its styling is applied here
        // rather than in init.
        setOnShowListener {
            alignOriginalWindow()
            findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)?.also {
                // A transparent container lets the inflated layout's own background show.
                it.background = ColorDrawable(Color.TRANSPARENT)
                val layoutParams = it.layoutParams
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                it.layoutParams = layoutParams
            }
            behavior.apply {
                // Opening expanded with skipCollapsed means the sheet never rests half open, while
                // isDraggable still lets the user drag it.
                state = BottomSheetBehavior.STATE_EXPANDED
                skipCollapsed = true
                isDraggable = true
            }
        }

    }

    private fun select(item: TranslationHistory) {
        // The callback runs before dismiss, while the dialog is still showing.
        onSelected(item)
        dismiss()
    }

    private fun remove(item: TranslationHistory) {
        // Row removal waits until withContext returns, back on the scope's dispatcher. If delete
        // throws, the row stays and the empty state is not updated.
        scope.launch {
            withContext(Dispatchers.IO) {
                delete(item)
            }
            adapter.remove(item)
            updateEmptyState()
        }
    }

    private fun updateEmptyState() {
        // Reads the adapter count, not the original history list.
        val isEmpty = adapter.itemCount == 0
        historyCard.visibility = if (isEmpty) View.GONE else View.VISIBLE
        emptyHistory.visibility = if (isEmpty) View.VISIBLE else View.GONE
    }

    private class HistoryAdapter(
        private val items: MutableList<TranslationHistory>,
        private val onClick: (TranslationHistory) -> Unit,
        private val onRemove: (TranslationHistory) -> Unit
    ) : RecyclerView.Adapter<HistoryAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_translation_history, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            holder.content.text = item.sourceText
            // The listeners capture the item bound at this position and are reset whenever the
            // holder is rebound.
            holder.itemView.setOnClickListener { onClick(item) }
            holder.remove.setOnClickListener { onRemove(item) }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        fun remove(item: TranslationHistory) {
            // Rows are matched by id, so a different object with the same id still removes the
            // row. An id that is not found leaves the list unchanged.
            val index = items.indexOfFirst { it.id == item.id }
            if (index < 0) {
                return
            }
            items.removeAt(index)
            // Only the removed row is animated, and the rows after it shift up one position.
            notifyItemRemoved(index)
        }

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val content: TextView = view.findViewById(R.id.historyContent)
            val remove: ImageView = view.findViewById(R.id.removeHistory)
        }
    }
}
