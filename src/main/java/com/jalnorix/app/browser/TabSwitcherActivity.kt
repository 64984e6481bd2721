/*
 * Shows every open tab in a two-column grid, with a count label. Tapping a tab makes it active,
 * and new-tab or close buttons end the screen. The adapter copies TabManager's tab list once, then
 * edits that copy in step with each TabManager change. Closing the last tab creates a replacement,
 * so the grid is never empty.
 */
package com.jalnorix.app.browser

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalnorix.app.R
import com.jalnorix.app.databinding.ActivityTabSwitcherBinding
import com.jalnorix.app.databinding.ItemTabPreviewBinding

class TabSwitcherActivity : AppCompatActivity() {

    private lateinit var binding: ActivityTabSwitcherBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTabSwitcherBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.tabGrid.layoutManager = GridLayoutManager(this, 2)
        binding.tabGrid.adapter = TabAdapter()

        // Update tab count label
        binding.tvTabCount.text = resources.getQuantityString(
            R.plurals.tab_count,
            TabManager.getTabCount(),
            TabManager.getTabCount()
        )

        binding.btnNewTab.setOnClickListener {
            TabManager.createTab("https://www.google.com")
            finish()
        }

        binding.btnClose.setOnClickListener {
            finish()
        }
    }

    private inner class TabAdapter : RecyclerView.Adapter<TabAdapter.VH>() {
        /**
         * This is a snapshot, so tabs created or closed elsewhere while the screen is open are not
         * shown.
         */
        private val tabs = TabManager.getAllTabs().toMutableList()

        inner class VH(val b: ItemTabPreviewBinding) : RecyclerView.ViewHolder(b.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val binding = ItemTabPreviewBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return VH(binding)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val tab = tabs[position]
            // Falls back to the URL when the title is empty; if both are empty, the item shows
            // blank.
            holder.b.tvTitle.text = tab.title.ifEmpty { tab.url }

            holder.b.btnCloseTab.setOnClickListener {
                TabManager.closeTab(tab.id)
                // The position is read at click time instead of reusing `position`, because
                // earlier removals shift the items. NO_POSITION means the holder is already
                // leaving, so the local list is left alone.
                val pos = holder.bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION) {
                    tabs.removeAt(pos)
                    notifyItemRemoved(pos)
                }
                // After the last tab closes, a fresh tab is added at index 0, the only slot in an
                // empty list.
                if (tabs.isEmpty()) {
                    val newTab = TabManager.createTab("https://www.google.com")
                    tabs.add(newTab)
                    notifyItemInserted(0)
                }
                // The label is rebuilt from TabManager's count rather than the local list, so it
                // also reflects the replacement tab.
                binding.tvTabCount.text = resources.getQuantityString(
                    R.plurals.tab_count, TabManager.getTabCount(), TabManager.getTabCount()
                )
            }

            holder.b.root.setOnClickListener {
                TabManager.setActive(tab.id)
                finish()
            }
        }

        override fun getItemCount(): Int = tabs.size
    }
}
