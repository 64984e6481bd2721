/*
 * Shows the stored glossary entries in a list and lets the user add or delete them through
 * dialogs. Entries come from a database query flow: each list it emits is handed to the adapter,
 * which replaces everything on screen. Adding and deleting only write to the database and never
 * touch the adapter, so the screen changes only when the flow emits again. A new entry must pass
 * validation and stay under the entry cap, and it is tagged with the target language selected when
 * Save is tapped.
 */
package com.jalnorix.app.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalnorix.app.R
import com.jalnorix.app.data.AppDatabase
import com.jalnorix.app.data.GlossaryEntry
import com.jalnorix.app.databinding.ActivityGlossaryBinding
import com.jalnorix.app.databinding.ItemGlossaryBinding
import com.jalnorix.app.translate.TranslationPreferences

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class GlossaryActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any listener or collector that reads it is set up.
     */
    private lateinit var binding: ActivityGlossaryBinding
    /**
     * Declared as an inner class so its view holders can use the activity's getString and
     * lifecycleScope.
     */
    private val adapter = GlossaryAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGlossaryBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.rvGlossary.layoutManager = LinearLayoutManager(this)
        binding.rvGlossary.adapter = adapter
        binding.btnAdd.setOnClickListener { showAddDialog() }

        // Collection is tied to the activity's lifecycle and stops when the activity is destroyed.
        lifecycleScope.launch {
            AppDatabase.get(this@GlossaryActivity).glossaryDao().getAll().collectLatest { list ->
                adapter.submitList(list)
            }
        }
    }

    private fun showAddDialog() {
        // Inflated without a parent because the dialog supplies the container, so the root's
        // layout params are not applied.
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_glossary_entry, null)
        val etSource = view.findViewById<EditText>(R.id.etSource)
        val etTarget = view.findViewById<EditText>(R.id.etTarget)

        val dialog = AlertDialog.Builder(this)
            .setTitle("添加术语")
            .setView(view)
            .setPositiveButton("保存", null)
            .setNegativeButton("取消", null)
            .create()

        // The positive button is rebound after show so that a failed validation keeps the dialog open.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val source = etSource.text.toString().trim()
                val target = etTarget.text.toString().trim()
                // validateGlossary reports invalid input by throwing; its message is shown and the
                // dialog stays open. Both fields are trimmed first, so whitespace-only input is
                // validated as empty.
                runCatching {
                    UserConfigurationPolicy.validateGlossary(source, target)
                }.onFailure { error ->
                    Toast.makeText(this, error.message, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // The language is read when Save is tapped, so the entry carries the language
                // selected at that moment.
                val lang = TranslationPreferences.getTargetLang(this).code
                lifecycleScope.launch {
                    val dao = AppDatabase.get(this@GlossaryActivity).glossaryDao()
                    // When the stored count already equals the cap, nothing is inserted and the
                    // dialog stays open.
                    if (dao.count() >= UserConfigurationPolicy.MAX_GLOSSARY_ENTRIES) {
                        Toast.makeText(
                            this@GlossaryActivity,
                            "术语最多 5000 条",
                            Toast.LENGTH_SHORT,
                        ).show()
                    } else {
                        dao.insert(GlossaryEntry(sourceText = source, targetText = target, targetLang = lang))
                        // The dialog closes only after the insert returns, and the new row appears
                        // once the flow emits again.
                        dialog.dismiss()
                    }
                }
            }
        }
        dialog.show()
    }

    inner class GlossaryAdapter : RecyclerView.Adapter<GlossaryAdapter.VH>() {
        private var list: List<GlossaryEntry> = emptyList()

        /**
         * Replaces the whole list without diffing. For example, going from 3 to 4 entries removes
         * rows 0 to 2, then inserts rows 0 to 3. An empty new list only triggers the removal.
         */
        fun submitList(data: List<GlossaryEntry>) {
            val old = list.size
            val new = data.size
            list = data
            if (old > 0) notifyItemRangeRemoved(0, old)
            if (new > 0) notifyItemRangeInserted(0, new)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val binding = ItemGlossaryBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return VH(binding)
        }

        override fun onBindViewHolder(holder: VH, position: Int) = holder.bind(list[position])
        override fun getItemCount() = list.size

        inner class VH(private val binding: ItemGlossaryBinding) : RecyclerView.ViewHolder(binding.root) {
            fun bind(item: GlossaryEntry) {
                binding.tvSource.text = item.sourceText
                binding.tvTarget.text = getString(R.string.glossary_target, item.targetText)
                // Holders are recycled, so the listener is reset on each bind and deletes the
                // entry bound most recently.
                binding.btnDelete.setOnClickListener {
                    AlertDialog.Builder(this@GlossaryActivity)
                        .setTitle("删除术语")
                        .setMessage("确认删除「${item.sourceText} → ${item.targetText}」？")
                        .setPositiveButton("删除") { _, _ ->
                            lifecycleScope.launch {
                                AppDatabase.get(this@GlossaryActivity).glossaryDao().delete(item)
                            }
                        }
                        .setNegativeButton("取消", null)
                        .show()
                }
            }
        }
    }
}
