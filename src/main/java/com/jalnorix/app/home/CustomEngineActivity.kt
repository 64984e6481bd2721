/*
 * Lists user-defined translation engines from the database and lets the user add, edit and delete
 * them through dialogs. Each row is saved with an empty apiKey field, while the real key goes to
 * EngineCredentialStore under the name "custom_<id>". Every save or delete therefore writes both
 * stores and then calls EngineRegistry.reloadCustomEngines. The list comes from collecting the
 * DAO's getAll flow in lifecycleScope, and tapping a row reopens the add dialog prefilled for
 * editing.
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
import com.jalnorix.app.data.CustomEngine
import com.jalnorix.app.databinding.ActivityCustomEngineBinding
import com.jalnorix.app.databinding.ItemCustomEngineBinding
import com.jalnorix.app.translate.TranslationPreferences
import com.jalnorix.app.translate.engine.EngineCredentialStore
import com.jalnorix.app.translate.engine.EngineRegistry
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * 自定义翻译引擎管理页。
 */
class CustomEngineActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any view is touched, so no other member may read it earlier.
     */
    private lateinit var b: ActivityCustomEngineBinding

    private val adapter = EngineAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityCustomEngineBinding.inflate(layoutInflater)
        setContentView(b.root)

        b.toolbar.setNavigationOnClickListener { finish() }
        b.rvEngines.layoutManager = LinearLayoutManager(this)
        b.rvEngines.adapter = adapter

        b.btnAdd.setOnClickListener { showAddDialog() }

        // Each list the flow emits replaces the adapter's whole content, and collectLatest drops a
        // pending submit when a newer list arrives; the job ends with the activity's lifecycle.
        lifecycleScope.launch {
            AppDatabase.get(this@CustomEngineActivity).customEngineDao()
                .getAll().collectLatest { adapter.submitList(it) }
        }
    }

    /**
     * A null existing means "add"; a non-null one switches the title, prefills the fields and
     * makes a blank key field mean "keep the stored key".
     */
    private fun showAddDialog(existing: CustomEngine? = null) {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_custom_engine, null)
        val etName = view.findViewById<EditText>(R.id.etName)
        val etBaseUrl = view.findViewById<EditText>(R.id.etBaseUrl)
        val etApiKey = view.findViewById<EditText>(R.id.etApiKey)
        val etModel = view.findViewById<EditText>(R.id.etModel)

        if (existing != null) {
            etName.setText(existing.name)
            etBaseUrl.setText(existing.baseUrl)
            // The stored key is never shown, so the field starts empty and only the hint says a
            // key exists.
            etApiKey.setText("")
            etApiKey.hint = "已配置，留空保持不变"
            etModel.setText(existing.model)
        }

        // The positive button gets a null listener here and is rewired in the show listener, so a
        // failed check can leave the dialog open instead of closing it on click.
        val dialog = AlertDialog.Builder(this)
            .setTitle(if (existing == null) "添加引擎" else "编辑引擎")
            .setView(view)
            .setPositiveButton("保存", null)
            .setNegativeButton("取消", null)
            .create()

        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val name = etName.text.toString().trim()
                val baseUrl = etBaseUrl.text.toString().trim()
                val apiKey = etApiKey.text.toString().trim()
                val model = etModel.text.toString().trim()

                // On edit with an empty key field, effectiveKey is the key read back by
                // resolveKey; on add it is just the typed text, and validation runs against that
                // effective value.
                val existingKey = existing?.let { resolveKey(it) }.orEmpty()
                val effectiveKey = if (apiKey.isNotBlank()) apiKey else existingKey
                val result = runCatching {
                    UserConfigurationPolicy.validateEngine(name, baseUrl, effectiveKey, model)
                }
                result.onFailure {
                    Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show()
                    // Returning from the click listener shows the error toast and keeps the dialog
                    // and its input on screen.
                    return@setOnClickListener
                }

                // An id of 0 marks a new row for insert, while an edit reuses the existing id so
                // update targets the same row; apiKey stays empty because the key lives only in
                // the credential store.
                val entity = CustomEngine(
                    id = existing?.id ?: 0,
                    name = name,
                    apiKey = "",
                    baseUrl = baseUrl,
                    model = model
                )

                lifecycleScope.launch {
                    val dao = AppDatabase.get(this@CustomEngineActivity).customEngineDao()
                    val saveResult = runCatching {
                        if (existing == null) {
                            // The limit is checked only when adding, so editing an engine works
                            // even at the cap.
                            if (dao.count() >= UserConfigurationPolicy.MAX_CUSTOM_ENGINES) {
                                throw IllegalArgumentException("自定义引擎最多 50 个")
                            }
                            // The credential entry is named from the id insert returns, since the
                            // entity itself still carries 0.
                            val insertedId = dao.insert(entity)
                            runCatching {
                                EngineCredentialStore.put(
                                    this@CustomEngineActivity,
                                    "custom_$insertedId",
                                    mapOf("key" to effectiveKey)
                                )
                            }.onFailure { credentialError ->
                                // 凭据写入失败时回滚刚插入的记录
                                dao.delete(entity.copy(id = insertedId))
                                // Rethrowing after the rollback makes saveResult fail, so the user
                                // sees the failure toast and the dialog stays open.
                                throw credentialError
                            }
                        } else {
                            // On edit the credential is written before the row update, so a
                            // credential failure leaves the row unchanged.
                            EngineCredentialStore.put(
                                this@CustomEngineActivity,
                                "custom_${existing.id}",
                                mapOf("key" to effectiveKey)
                            )
                            dao.update(entity)
                        }
                        EngineRegistry.reloadCustomEngines(this@CustomEngineActivity)
                    }
                    // The dialog closes only after both stores and the registry reload succeed;
                    // any exception in the block leads to the generic toast instead.
                    saveResult.onSuccess { dialog.dismiss() }
                        .onFailure {
                            Toast.makeText(this@CustomEngineActivity, "保存失败，请重试", Toast.LENGTH_SHORT).show()
                        }
                }
            }
        }
        dialog.show()
    }

    /** 从加密存储读回完整 apiKey */
    private fun resolveKey(engine: CustomEngine): String {
        // A blank stored value falls back to the apiKey column of the row.
        return EngineCredentialStore.get(this, "custom_${engine.id}", "key").ifBlank { engine.apiKey }
    }

    inner class EngineAdapter : RecyclerView.Adapter<EngineAdapter.VH>() {
        private var list = listOf<CustomEngine>()

        /**
         * No diffing is done: with 3 old items and 4 new ones, positions 0 to 2 are reported
         * removed and 0 to 3 inserted, so every row rebinds.
         */
        fun submitList(data: List<CustomEngine>) {
            val old = list.size
            list = data
            if (old > 0) {
                notifyItemRangeRemoved(0, old)
            }
            if (data.isNotEmpty()) {
                notifyItemRangeInserted(0, data.size)
            }
        }

        override fun getItemCount() = list.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val b = ItemCustomEngineBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return VH(b)
        }

        override fun onBindViewHolder(holder: VH, position: Int) = holder.bind(list[position])

        inner class VH(private val b: ItemCustomEngineBinding) : RecyclerView.ViewHolder(b.root) {
            fun bind(item: CustomEngine) {
                b.tvName.text = item.name
                b.tvDetail.text = this@CustomEngineActivity.getString(
                    R.string.engine_model_and_url,
                    item.model,
                    item.baseUrl
                )

                // Tapping the row body edits this engine, and the save path keys the credential by
                // its id.
                b.root.setOnClickListener { showAddDialog(item) }

                b.btnDelete.setOnClickListener {
                    AlertDialog.Builder(this@CustomEngineActivity)
                        .setTitle("删除自定义引擎")
                        .setMessage("确认删除「${item.name}」及其加密凭据？")
                        .setPositiveButton("删除") { _, _ ->
                            lifecycleScope.launch {
                                val dao = AppDatabase.get(this@CustomEngineActivity).customEngineDao()
                                // The row is deleted before the credential entry under the same
                                // "custom_<id>" name.
                                dao.delete(item)
                                EngineCredentialStore.remove(this@CustomEngineActivity, "custom_${item.id}", listOf("key"))
                                // If the deleted engine is the current selection, the preference
                                // falls back to GOOGLE so it never names a missing engine.
                                if (TranslationPreferences.getEngineId(this@CustomEngineActivity) == "custom_${item.id}") {
                                    TranslationPreferences.setEngine(this@CustomEngineActivity, TranslationPreferences.Engine.GOOGLE)
                                }
                                EngineRegistry.reloadCustomEngines(this@CustomEngineActivity)
                            }
                        }
                        .setNegativeButton("取消", null)
                        .show()
                }
            }
        }
    }
}
