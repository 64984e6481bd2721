/*
 * Lets the user translate a subtitle, either a picked document or one fetched from an entered URL,
 * through SubtitleTranslatePipeline, then preview it and share the result as an SRT file. Both
 * entry paths pass a callback to SubscriptionManager.requireFeature, and that callback starts
 * doTranslate or doFetchOnline. Those methods cancel the previous job, bump operationGeneration
 * and launch a coroutine whose progress, result and error handling only touch the UI while that
 * generation is still current. A finished result is stored in lastResult, which drives
 * refreshPreview and exportResult. Export runs as its own job beside the translation job.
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
import com.jalnorix.app.databinding.ActivitySubtitleTranslateBinding
import com.jalnorix.app.engine.SubtitleTranslatePipeline
import java.io.File
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SubtitleTranslateActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySubtitleTranslateBinding
    private lateinit var pipeline: SubtitleTranslatePipeline

    /**
     * Null before any translation finishes and again as soon as a new operation starts, so preview
     * and export do nothing until the new result arrives.
     */
    private var lastResult: SubtitleTranslatePipeline.SubtitleResult? = null
    private var bilingualMode = true
    /**
     * Each started operation and onDestroy increment this, and coroutines capture the value they
     * started with. A mismatch means the work was superseded, so its late progress, result, error
     * and input re-enabling are all dropped.
     */
    private var operationGeneration = 0
    private var operationJob: Job? = null
    private var exportJob: Job? = null

    /**
     * The picker returns a null Uri when the user backs out, and in that case nothing starts.
     */
    private val filePicker = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        if (uri != null) {
            startTranslation(uri)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySubtitleTranslateBinding.inflate(layoutInflater)
        setContentView(binding.root)

        pipeline = SubtitleTranslatePipeline(this)

        binding.toolbar.setNavigationOnClickListener { finish() }

        binding.btnPickSubtitle.setOnClickListener {
            // These MIME types cover SubRip, WebVTT, SSA and plain text documents.
            filePicker.launch(arrayOf("application/x-subrip", "text/vtt", "text/x-ssa", "text/plain"))
        }

        binding.btnExport.setOnClickListener { exportResult() }

        binding.btnFetchUrl.setOnClickListener { fetchOnlineSubtitle() }

        // Only the checked event changes the mode. The preview is rebuilt from lastResult without
        // translating again.
        binding.chipBilingual.setOnCheckedChangeListener { _, checked ->
            if (checked) {
                bilingualMode = true
                refreshPreview()
            }
        }
        binding.chipTargetOnly.setOnCheckedChangeListener { _, checked ->
            if (checked) {
                bilingualMode = false
                refreshPreview()
            }
        }

        // Translate a subtitle passed in with the launching intent, once: not again when recreated
        if (savedInstanceState == null) intent?.data?.let { startTranslation(it) }
    }

    private fun fetchOnlineSubtitle() {
        val url = binding.etSubtitleUrl.text?.toString()?.trim().orEmpty()
        // The URL is trimmed first, so an input of only spaces also ends up here.
        if (url.isEmpty()) {
            Toast.makeText(this, "请输入视频或字幕URL", Toast.LENGTH_SHORT).show()
            return
        }
        SubscriptionManager.requireFeature(this, SubscriptionManager.Feature.SUBTITLE_TRANSLATE) {
            doFetchOnline(url)
        }
    }

    private fun doFetchOnline(url: String) {
        operationJob?.cancel()
        // The generation is incremented before the new coroutine launches, so callbacks from the
        // just-cancelled job already see a stale value.
        val generation = ++operationGeneration
        lastResult = null
        binding.progressSubtitle.visibility = View.VISIBLE
        binding.tvStatus.setText(R.string.subtitle_extracting)
        binding.btnExport.visibility = View.GONE
        binding.tvPreview.visibility = View.GONE
        setInputEnabled(false)

        operationJob = lifecycleScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    // Each progress report launches a separate coroutine on lifecycleScope to
                    // update the views, and each one rechecks the generation. current is
                    // zero-based: current=4, total=10 shows item 5 of 10 and sets the bar to 50.
                    pipeline.fetchAndTranslateUrl(url) { current, total ->
                        lifecycleScope.launch {
                            if (generation == operationGeneration) {
                                binding.tvStatus.text = getString(R.string.translation_progress, current + 1, total)
                                binding.progressSubtitle.progress = ((current + 1) * 100) / total
                            }
                        }
                    }
                }
                // The pipeline may return after a newer operation has started, and in that case
                // its result is discarded.
                if (generation == operationGeneration) onTranslationComplete(result)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a cancelled job ends quietly instead of being
                // reported through the generic failure branch below.
                throw e
            } catch (e: Exception) {
                if (generation == operationGeneration) {
                    binding.progressSubtitle.visibility = View.GONE
                    binding.tvStatus.text = userFacingError("提取失败", e)
                }
            } finally {
                // Only the current operation re-enables input. A superseded job finishing late
                // must not unlock the controls while its replacement is running.
                if (generation == operationGeneration) setInputEnabled(true)
            }
        }
    }

    private fun startTranslation(uri: Uri) {
        SubscriptionManager.requireFeature(this, SubscriptionManager.Feature.SUBTITLE_TRANSLATE) {
            doTranslate(uri)
        }
    }

    private fun doTranslate(uri: Uri) {
        operationJob?.cancel()
        val generation = ++operationGeneration
        lastResult = null
        binding.progressSubtitle.visibility = View.VISIBLE
        binding.tvStatus.setText(R.string.subtitle_parsing)
        binding.btnExport.visibility = View.GONE
        binding.tvPreview.visibility = View.GONE
        setInputEnabled(false)

        operationJob = lifecycleScope.launch {
            try {
                val result = pipeline.translateSubtitle(uri) { current, total ->
                    lifecycleScope.launch {
                        if (generation == operationGeneration) {
                            binding.tvStatus.text = getString(
                                R.string.translation_progress,
                                current + 1,
                                total
                            )
                            binding.progressSubtitle.progress = ((current + 1) * 100) / total
                        }
                    }
                }
                if (generation == operationGeneration) onTranslationComplete(result)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (generation == operationGeneration) {
                    binding.progressSubtitle.visibility = View.GONE
                    binding.tvStatus.text = userFacingError("翻译失败", e)
                }
            } finally {
                if (generation == operationGeneration) setInputEnabled(true)
            }
        }
    }

    private fun onTranslationComplete(result: SubtitleTranslatePipeline.SubtitleResult) {
        lastResult = result
        // Usage is measured in characters of the original text. For example, entries "Hi" and
        // "Bye" record 5.
        val totalChars = result.entries.sumOf { it.originalText.length }
        UsageTracker.record(this, totalChars)
        binding.progressSubtitle.visibility = View.GONE
        // The entry count is passed twice: once to pick the plural form and once as the format
        // argument.
        binding.tvStatus.text = resources.getQuantityString(
            R.plurals.subtitle_entries_completed,
            result.entries.size,
            result.entries.size
        )
        binding.btnExport.visibility = View.VISIBLE
        refreshPreview()
    }

    private fun refreshPreview() {
        val result = lastResult ?: return
        // At most the first 10 entries are shown, separated by a blank line. Bilingual mode puts
        // the original line above its translation.
        val preview = result.entries.take(10).joinToString("\n\n") { entry ->
            if (bilingualMode) {
                "${entry.originalText}\n${entry.translatedText}"
            } else {
                entry.translatedText
            }
        }
        binding.tvPreview.text = preview
        binding.tvPreview.visibility = View.VISIBLE
    }

    private fun exportResult() {
        val result = lastResult ?: return
        // A tap is ignored while an export is still active, which also covers the short window
        // before the button is disabled.
        if (exportJob?.isActive == true) return

        binding.btnExport.isEnabled = false
        // The mode is captured at tap time, so switching chips during the export does not change
        // what gets written.
        val bilingual = bilingualMode
        exportJob = lifecycleScope.launch {
            try {
                val uri = withContext(Dispatchers.IO) {
                    val srtContent = pipeline.exportSrt(result, bilingual)
                    // The file name is fixed, so each export overwrites the previous file.
                    val exportDir = File(cacheDir, "shared/subtitles").apply { mkdirs() }
                    val file = File(exportDir, "bilingual_subtitle.srt")
                    file.writeText(srtContent)

                    // getUriForFile throws IllegalArgumentException when the file lies outside the
                    // provider's configured paths. The catch below turns that into the
                    // export-failure toast.
                    FileProvider.getUriForFile(
                        this@SubtitleTranslateActivity,
                        "${packageName}.fileprovider",
                        file
                    )
                }

                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "application/x-subrip"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    // This grants the chosen receiving app read access to the content Uri.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                startActivity(Intent.createChooser(shareIntent, "导出双语字幕"))
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                Toast.makeText(this@SubtitleTranslateActivity, "字幕导出失败，请重试", Toast.LENGTH_SHORT).show()
            } finally {
                // The finally block can run after onDestroy has cancelled the job, so the binding
                // is only touched while the activity is alive.
                if (!isDestroyed) binding.btnExport.isEnabled = true
            }
        }
    }

    private fun setInputEnabled(enabled: Boolean) {
        binding.btnFetchUrl.isEnabled = enabled
        binding.btnPickSubtitle.isEnabled = enabled
        binding.etSubtitleUrl.isEnabled = enabled
    }

    private fun userFacingError(prefix: String, error: Throwable): String {
        // The whole cause chain is walked. For example, an IOException wrapping an
        // UnknownHostException still produces the network message.
        val isNetworkError = generateSequence(error) { it.cause }.any { cause ->
            val msg = cause.message.orEmpty()
            cause is SocketTimeoutException ||
                cause is ConnectException ||
                cause is UnknownHostException ||
                msg.contains("failed to connect", ignoreCase = true)
        }
        return if (isNetworkError) {
            "$prefix：网络连接失败，请检查 VPN 或网络后重试"
        } else {
            "$prefix：请检查字幕格式或翻译设置后重试"
        }
    }

    override fun onDestroy() {
        // Bumping the generation first makes any progress updates already queued on lifecycleScope
        // see a mismatch and skip the views.
        operationGeneration++
        operationJob?.cancel()
        operationJob = null
        exportJob?.cancel()
        exportJob = null
        super.onDestroy()
    }

    companion object {
        /**
         * The intent carries no data, so onCreate does not start a translation automatically.
         */
        fun launch(context: Context) {
            context.startActivity(Intent(context, SubtitleTranslateActivity::class.java))
        }
    }
}
