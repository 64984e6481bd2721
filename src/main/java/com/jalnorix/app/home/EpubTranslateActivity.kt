/*
 * Lets the user pick or receive an EPUB, translates it with EpubTranslatePipeline, then writes and
 * shares a bilingual copy. A picked or incoming Uri goes through startTranslation, which stores it
 * and calls doTranslate only inside the SubscriptionManager.requireFeature block. doTranslate
 * saves the pipeline result in lastResult, and exportEpub needs both that result and the stored
 * Uri. operationGeneration is shared by doTranslate and onDestroy so that progress, results and
 * errors from an older or abandoned run never touch the screen.
 */
package com.jalnorix.app.home

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.jalnorix.app.R
import com.jalnorix.app.account.SubscriptionManager
import com.jalnorix.app.account.UsageTracker
import com.jalnorix.app.databinding.ActivityEpubTranslateBinding
import com.jalnorix.app.engine.EpubTranslatePipeline
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * EPUB 翻译页面。
 */
class EpubTranslateActivity : AppCompatActivity() {

    private lateinit var binding: ActivityEpubTranslateBinding
    private lateinit var pipeline: EpubTranslatePipeline
    /**
     * Cleared at the start of every run and set only when the current generation finishes, so
     * export never uses a half-done or outdated translation.
     */
    private var lastResult: EpubTranslatePipeline.EpubResult? = null
    private var sourceUri: Uri? = null
    private var translationJob: Job? = null
    /**
     * Bumped once per translation and once in onDestroy, and each run captures its own value, so
     * only the newest run may update the UI.
     */
    private var operationGeneration: Int = 0

    /**
     * The callback gets null when the user closes the picker without choosing, and in that case
     * nothing starts.
     */
    private val filePicker = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri != null) startTranslation(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEpubTranslateBinding.inflate(layoutInflater)
        setContentView(binding.root)

        pipeline = EpubTranslatePipeline(this)

        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.btnPickEpub.setOnClickListener { filePicker.launch("application/epub+zip") }
        binding.btnExportEpub.setOnClickListener { exportEpub() }

        // 支持从外部分享接收 (once: a recreated screen does not translate the book again)
        if (savedInstanceState == null) intent?.data?.let { startTranslation(it) }
    }

    companion object {
        fun launch(context: Context, uri: Uri? = null) {
            context.startActivity(Intent(context, EpubTranslateActivity::class.java).apply {
                data = uri
                if (uri != null) {
                    // The started activity needs this flag to read a content Uri that the caller
                    // was allowed to read.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
            })
        }
    }

    private fun startTranslation(uri: Uri) {
        SubscriptionManager.requireFeature(
            this,
            com.jalnorix.app.account.SubscriptionManager.Feature.PDF_TRANSLATE
        ) {
            // The Uri is stored only inside the requireFeature block, so exportEpub can reopen the
            // original book later.
            sourceUri = uri
            doTranslate(uri)
        }
    }

    /**
     * generation 计数器防止过期进度回调。
     * 翻译成功后记录用量。
     */
    private fun doTranslate(uri: Uri) {
        // Cancels the previous run first; its catch branches then leave the UI alone.
        translationJob?.cancel()
        val myGen = ++operationGeneration

        lastResult = null
        binding.progressEpub.visibility = View.VISIBLE
        binding.tvStatus.setText(R.string.epub_parsing)
        binding.btnPickEpub.isEnabled = false
        binding.btnExportEpub.visibility = View.GONE
        binding.tvChapterInfo.visibility = View.GONE

        translationJob = lifecycleScope.launch {
            try {
                // The pipeline calls this with a zero-based chapter index, so current 2 of total
                // 10 shows chapter 3 and 3 * 100 / 10 = 30 percent.
                val result = pipeline.translateEpub(uri, { current, total ->
                    // 只接受当前代的进度回调
                    lifecycleScope.launch {
                        // The UI update runs in its own coroutine on lifecycleScope, so it runs
                        // later and checks the generation again before writing.
                        if (myGen == operationGeneration) {
                            binding.tvStatus.text = getString(R.string.epub_translating_chapter, current + 1, total)
                            binding.progressEpub.progress = (current + 1) * 100 / total
                        }
                    }
                })

                // 检查 generation 是否匹配
                if (myGen != operationGeneration) return@launch
                lastResult = result

                // 统计并记录用量
                val totalChars = result.chapters.sumOf { it.originalHtml.length }
                UsageTracker.record(this@EpubTranslateActivity, totalChars)

                binding.progressEpub.visibility = View.GONE
                binding.btnPickEpub.isEnabled = true

                val chapterCount = result.chapters.size
                binding.tvStatus.text = getString(R.string.epub_completed_title, result.title)
                binding.tvChapterInfo.text = resources.getQuantityString(
                    R.plurals.epub_chapters_translated, chapterCount, chapterCount
                )
                binding.tvChapterInfo.visibility = View.VISIBLE
                binding.btnExportEpub.visibility = View.VISIBLE
            } catch (e: CancellationException) {
                // 取消时不更新 UI
                return@launch
            } catch (e: Exception) {
                // A failed run from an older generation is ignored so it cannot overwrite a newer
                // run's status.
                if (myGen != operationGeneration) return@launch
                binding.progressEpub.visibility = View.GONE
                binding.btnPickEpub.isEnabled = true
                binding.tvStatus.setText(R.string.epub_translation_failed)
            }
        }
    }

    /**
     * 导出双语 EPUB。
     */
    private fun exportEpub() {
        // Export needs the finished result and the source Uri, because the pipeline is given both
        // along with the output file.
        val result = lastResult ?: return
        val uri = sourceUri ?: return
        lifecycleScope.launch {
            binding.btnExportEpub.isEnabled = false
            try {
                // Each run of characters that are not letters, digits, dot, underscore or hyphen
                // becomes one underscore, so "My Book: Vol 1" becomes "My_Book_Vol_1". The name is
                // cut to 80 characters, and a blank result falls back to "translated".
                val safeTitle = result.title
                    .replace(Regex("[^\\p{L}\\p{N}._-]+"), "_")
                    .take(80)
                    .ifBlank { "translated" }
                val shared = File(cacheDir, "shared/epub").apply { mkdirs() }
                val outputFile = File(shared, "bilingual_$safeTitle.epub")

                pipeline.exportBilingualEpub(uri, result, outputFile)

                // The authority must match the app's FileProvider declared as packageName plus
                // ".fileprovider", and the file must be under a path it exposes.
                val fileUri = FileProvider.getUriForFile(
                    this@EpubTranslateActivity,
                    "${packageName}.fileprovider",
                    outputFile
                )

                startActivity(Intent.createChooser(
                    Intent(Intent.ACTION_SEND).apply {
                        type = "application/epub+zip"
                        putExtra(Intent.EXTRA_STREAM, fileUri)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    },
                    getString(R.string.epub_export_bilingual)
                ))
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine ends normally instead of showing an
                // export error.
                throw e
            } catch (e: Exception) {
                binding.tvStatus.setText(R.string.epub_export_failed)
                Toast.makeText(
                    this@EpubTranslateActivity,
                    R.string.epub_export_failed,
                    Toast.LENGTH_SHORT
                ).show()
            } finally {
                // The finally block can run after the activity is destroyed, when the view binding
                // should no longer be touched.
                if (!isDestroyed) binding.btnExportEpub.isEnabled = true
            }
        }
    }

    /**
     * onDestroy 显式 cancel 并清理引用。
     */
    override fun onDestroy() {
        // Bumping the generation before cancelling makes any progress coroutines still queued skip
        // their UI writes.
        operationGeneration++
        translationJob?.cancel()
        translationJob = null
        super.onDestroy()
    }
}
