/*
 * Shows the saved favorites as a list where tapping a row opens it in BrowserActivity, and an edit
 * mode lets the user drag to reorder, edit or delete entries. FavoriteManager holds the stored
 * list. Edits and deletes write to it first and then reload the adapter from
 * FavoriteManager.getAll(). A drag reorders the adapter's list and tells the manager the same
 * indices. The editing flag here, the touch helper's long-press check and the adapter's editMode
 * are switched together through setEditing. updateEmptyState runs after each reload, so an emptied
 * list shows the empty view and leaves edit mode.
 */
package com.jalnorix.app.browser

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalnorix.app.R
import com.jalnorix.app.databinding.ActivityFavoritesBinding

class FavoritesActivity : AppCompatActivity() {
    private lateinit var binding: ActivityFavoritesBinding
    private lateinit var adapter: FavoriteAdapter
    /**
     * Read by the touch helper's isLongPressDragEnabled; setEditing keeps it equal to the
     * adapter's editMode.
     */
    private var editing = false
    private lateinit var touchHelper: ItemTouchHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFavoritesBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Runs before the first getAll read, so the adapter starts from the manager's state after
        // this call.
        FavoriteManager.ensureOriginalDefaults(this)
        // toMutableList gives the adapter its own list, which move and replaceAll change in place.
        adapter = FavoriteAdapter(FavoriteManager.getAll().toMutableList())
        binding.rvFavorites.layoutManager = LinearLayoutManager(this)
        binding.rvFavorites.adapter = adapter
        updateEmptyState()

        // Drag is allowed only up and down, and the swipe directions are 0, so rows cannot be
        // swiped away.
        touchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
            // Rows can be reordered only while in edit mode.
            override fun isLongPressDragEnabled() = editing
            override fun onMove(rv: RecyclerView, source: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                // Returns false, so no move is shown, when edit mode is off or a position is -1
                // (NO_POSITION), because -1 fails the index check in move.
                return adapter.move(source.bindingAdapterPosition, target.bindingAdapterPosition)
            }
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
        })
        touchHelper.attachToRecyclerView(binding.rvFavorites)
        // The drag handle's touch listener calls this to start a drag directly, without waiting
        // for a long press.
        adapter.onStartDrag = { holder -> touchHelper.startDrag(holder) }

        binding.btnBack.setOnClickListener { finish() }
        binding.btnEdit.setOnClickListener { setEditing(true) }
        binding.btnDone.setOnClickListener { setEditing(false) }
    }

    private fun setEditing(value: Boolean) {
        editing = value
        // Edit and Done swap places, so only one of them is visible at a time.
        binding.btnEdit.visibility = if (value) View.GONE else View.VISIBLE
        binding.btnDone.visibility = if (value) View.VISIBLE else View.GONE
        adapter.setEditing(value)
    }

    private fun updateEmptyState() {
        val empty = adapter.itemCount == 0
        binding.favoriteListContainer.visibility = if (empty) View.GONE else View.VISIBLE
        binding.emptyView.visibility = if (empty) View.VISIBLE else View.GONE
        if (empty) {
            // Leave edit mode when there is nothing left to edit.
            setEditing(false)
        }
    }

    private fun showEditor(item: FavoriteManager.Favorite) {
        // Converts dp to pixels: at density 2.0, 20 dp becomes 40 px of side padding.
        val dp = resources.displayMetrics.density
        val nameInput = EditText(this).apply {
            hint = "Name"
            setText(item.title)
            setSelection(text.length)
            maxLines = 1
        }
        val urlInput = EditText(this).apply {
            hint = "https://example.com"
            setText(item.url)
            setSelection(text.length)
            maxLines = 1
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val horizontalPadding = (20 * dp).toInt()
            setPadding(horizontalPadding, 0, horizontalPadding, 0)
            addView(nameInput)
            addView(urlInput)
        }
        // The Save listener is null here and replaced after show, because a listener set through
        // the builder would close the dialog even on invalid input.
        val dialog = AlertDialog.Builder(this)
            .setTitle("Edit favorite")
            .setView(content)
            .setPositiveButton("Save", null)
            .setNegativeButton("Cancel", null)
            .create()
        dialog.setOnShowListener {
            // getButton is read inside the show listener because the button only exists once the
            // dialog is shown.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val newName = nameInput.text.toString().trim()
                // navigationInputOrNull yields null for input it rejects, and update is keyed by
                // the old URL in item.url. A false result from either the null check or update
                // keeps the dialog open with a toast.
                val newUrl = BrowserUrlPolicy.navigationInputOrNull(urlInput.text.toString())
                // The dialog stays open when the input is invalid.
                if (newName.isBlank() || newUrl == null || !FavoriteManager.update(this, item.url, newUrl, newName)) {
                    Toast.makeText(this, "Please enter a valid name and web address", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // The whole list is reloaded from the manager instead of patched, so the adapter
                // matches whatever update stored.
                adapter.replaceAll(FavoriteManager.getAll())
                updateEmptyState()
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    private fun confirmDelete(item: FavoriteManager.Favorite) {
        AlertDialog.Builder(this)
            .setTitle("Delete favorite")
            .setMessage("Remove ${item.title.ifBlank { item.url }}?")
            .setPositiveButton("Delete") { _, _ ->
                FavoriteManager.remove(this, item.url)
                // Reloaded from the manager after removal so the adapter's positions match the
                // stored order.
                adapter.replaceAll(FavoriteManager.getAll())
                updateEmptyState()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun open(item: FavoriteManager.Favorite) {
        // The chosen URL travels under the "url" extra.
        startActivity(Intent(this, BrowserActivity::class.java).putExtra("url", item.url))
    }

    private fun iconFor(item: FavoriteManager.Favorite): Int {
        // Known titles and hosts get bundled art; anything else gets a generic bookmark icon.
        val host = runCatching { Uri.parse(item.url).host.orEmpty().lowercase() }.getOrDefault("")
        // Branches are tried in order, so a title of "Manga" wins over any host. For example, host
        // "m.youtube.com" hits the youtube branch.
        return when {
            item.title.equals("Featured", ignoreCase = true) -> R.mipmap.ic_featured_web_site
            item.title.equals("Manga", ignoreCase = true) || host.contains("mangadex") -> R.mipmap.ic_comics_web_site
            host.contains("youtube") -> R.mipmap.ic_widget_fav_youtube
            // An exact or suffix match is used here because contains would also match hosts such
            // as "box.com".
            host == "x.com" || host.endsWith(".x.com") -> R.mipmap.ic_widget_fav_x
            host.contains("reddit") -> R.drawable.ic_site_reddit
            host.contains("wikipedia") -> R.mipmap.ic_widget_fav_wikipedia
            host.contains("archiveofourown") -> R.mipmap.ic_widget_fav_ao3
            host.contains("facebook") -> R.mipmap.ic_widget_fav_facebook
            host.contains("amazon") -> R.mipmap.ic_widget_fav_amazon
            else -> R.drawable.ic_site_bookmark
        }
    }

    private inner class FavoriteAdapter(private val items: MutableList<FavoriteManager.Favorite>) : RecyclerView.Adapter<FavoriteAdapter.Holder>() {
        private var editMode = false
        var onStartDrag: ((RecyclerView.ViewHolder) -> Unit)? = null

        /**
         * Rebinds every row so the handles and buttons pick up the new visibility.
         */
        fun setEditing(value: Boolean) { editMode = value ; notifyItemRangeChanged(0, itemCount) }
        fun replaceAll(newItems: List<FavoriteManager.Favorite>) { items.clear(); items.addAll(newItems); notifyDataSetChanged() }
        /**
         * Example: [A, B, C] with from 0 and to 2 gives removeAt(0) = A, leaving [B, C], then
         * add(2, A) gives [B, C, A].
         */
        fun move(from: Int, to: Int): Boolean {
            if (!editMode || from !in items.indices || to !in items.indices) return false
            items.add(to, items.removeAt(from))
            // The manager gets the same indices, so its stored order follows the list after each
            // single-step move.
            FavoriteManager.move(this@FavoritesActivity, from, to)
            notifyItemMoved(from, to)
            return true
        }

        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val drag: ImageView = view.findViewById(R.id.ivDrag)
            val iconImage: ImageView = view.findViewById(R.id.ivIconImage)
            val title: TextView = view.findViewById(R.id.tvTitle)
            val url: TextView = view.findViewById(R.id.tvUrl)
            val edit: ImageView = view.findViewById(R.id.btnEditItem)
            val delete: ImageView = view.findViewById(R.id.btnDeleteItem)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_favorite, parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = items[position]
            // A blank title falls back to showing the URL.
            holder.title.text = item.title.ifBlank { item.url }
            holder.url.text = item.url
            // Featured and Manga entries show only their name, not the URL.
            holder.url.visibility =
                if (item.title.equals("Featured", ignoreCase = true) ||
                    item.title.equals("Manga", ignoreCase = true)
                ) View.GONE else View.VISIBLE
            holder.iconImage.setImageResource(iconFor(item))
            // Drag handles and edit/delete actions are shown only in edit mode.
            holder.drag.visibility = if (editMode) View.VISIBLE else View.GONE
            holder.edit.visibility = if (editMode) View.VISIBLE else View.GONE
            holder.delete.visibility = if (editMode) View.VISIBLE else View.GONE
            // Outside edit mode a tap opens the entry; in edit mode the tap is ignored.
            holder.itemView.setOnClickListener { if (!editMode) open(item) }
            holder.edit.setOnClickListener { showEditor(item) }
            holder.delete.setOnClickListener { confirmDelete(item) }
            // Returning true on ACTION_DOWN consumes the touch so the drag starts at once; other
            // events pass through.
            holder.drag.setOnTouchListener { _, event ->
                if (editMode && event.actionMasked == MotionEvent.ACTION_DOWN) { onStartDrag?.invoke(holder); true } else false
            }
        }
        override fun getItemCount() = items.size
    }
}
