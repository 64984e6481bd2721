/*
 * Shows an export screen that loads the translation history off the main thread, then lets the
 * user turn it into an HTML, plain-text or tab-separated file and share it. The three buttons stay
 * disabled while history loads and while an export runs. Each export runs its file-creating lambda
 * on the IO dispatcher, then shares the returned Uri with the matching MIME type on the main
 * thread. A toast reports a failure to create the file or to open the share sheet.
 */
package com.jalnorix.app.export

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.jalnorix.app.R
import com.jalnorix.app.data.TranslationHistoryDao
import com.jalnorix.app.databinding.ActivityExportBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ExportActivity : AppCompatActivity() {

    private lateinit var binding: ActivityExportBinding
    /**
     * Holds the running export so that a second tap while it is still active is ignored.
     */
    private var exportJob: Job? = null
    /**
     * Empty until the load coroutine assigns it, and stays empty if there is no history; the click
     * handlers then show a toast instead of exporting.
     */
    private var pairs: List<TranslationPair> = emptyList()

    companion object {
        fun launch(context: Context) {
            context.startActivity(Intent(context, ExportActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityExportBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.tvExportInfo.text = "正在读取翻译记录…"
        // Keeping the buttons off until loading finishes stops an export from reading the initial
        // empty list.
        setButtonsEnabled(false)

        binding.btnExportHtml.setOnClickListener {
            if (pairs.isEmpty()) return@setOnClickListener noData()
            export("text/html") { TranslationExporter.exportAsHtml(this, pairs) }
        }
        binding.btnExportTxt.setOnClickListener {
            if (pairs.isEmpty()) return@setOnClickListener noData()
            export("text/plain") { TranslationExporter.exportAsTxt(this, pairs) }
        }
        binding.btnExportAnki.setOnClickListener {
            if (pairs.isEmpty()) return@setOnClickListener noData()
            export("text/tab-separated-values") { TranslationExporter.exportAsAnki(this, pairs) }
        }

        // Runs in lifecycleScope, so it is cancelled if the activity is destroyed; after
        // withContext returns, the count text and buttons are updated back on the main thread.
        lifecycleScope.launch {
            pairs = withContext(Dispatchers.IO) { loadHistory() }
            binding.tvExportInfo.text = resources.getQuantityString(
                R.plurals.export_record_count,
                pairs.size,
                pairs.size
            )
            setButtonsEnabled(true)
        }
    }

    /**
     * Keeps the order returned by getAll and copies only source, translation and timestamp;
     * onCreate calls it on the IO dispatcher.
     */
    internal fun loadHistory(): List<TranslationPair> =
        TranslationHistoryDao.getAll(this).map {
            TranslationPair(it.sourceText, it.translatedText, it.timestamp)
        }

    private fun noData() {
        Toast.makeText(this, "暂无翻译记录", Toast.LENGTH_SHORT).show()
    }

    private fun export(mimeType: String, create: () -> Uri) {
        // This guard works alongside the disabled buttons so exports never overlap.
        if (exportJob?.isActive == true) return
        setButtonsEnabled(false)
        exportJob = lifecycleScope.launch {
            val result = runCatching { withContext(Dispatchers.IO) { create() } }
            if (result.isSuccess) {
                // Sharing is wrapped on its own so that a failing share sheet gets a different
                // message from a failed file creation.
                val shared = runCatching { TranslationExporter.share(this@ExportActivity, result.getOrThrow(), mimeType) }
                if (shared.isFailure) {
                    Toast.makeText(this@ExportActivity, "无法打开分享面板", Toast.LENGTH_LONG).show()
                }
                setButtonsEnabled(true)
            } else {
                Toast.makeText(this@ExportActivity, "导出失败，请检查存储空间或分享应用", Toast.LENGTH_LONG).show()
                setButtonsEnabled(true)
            }
        }
    }

    private fun setButtonsEnabled(enabled: Boolean) {
        binding.btnExportHtml.isEnabled = enabled
        binding.btnExportTxt.isEnabled = enabled
        binding.btnExportAnki.isEnabled = enabled
    }
}
