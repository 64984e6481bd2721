/*
 * Translates a PDF into page images and lets the user page through and share them. onCreate checks
 * the subscription feature before startTranslation runs the pipeline in lifecycleScope. The
 * finished result feeds two paths: showPage decodes one page image at a time, and exportAndShare
 * copies or rebuilds a PDF in the cache and opens the share sheet. operationGeneration lets late
 * callbacks and results see that they are stale. onDestroy hands deletion of the result's working
 * directory to a running export when there is one.
 */
package com.jalnorix.app.home

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.jalnorix.app.R
import com.jalnorix.app.account.PaywallActivity
import com.jalnorix.app.account.SubscriptionManager
import com.jalnorix.app.databinding.ActivityPdfTranslateBinding
import com.jalnorix.app.engine.PdfTranslatePipeline
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PdfTranslateActivity : AppCompatActivity() {
    companion object {
        /**
         * Hands the document over as the intent data and grants read permission on it, so this
         * activity can open a content URI the caller has access to.
         */
        fun launch(context: Context, uri: Uri) {
            context.startActivity(Intent(context, PdfTranslateActivity::class.java).apply {
                data = uri
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            })
        }
    }

    internal lateinit var binding: ActivityPdfTranslateBinding
    private lateinit var pipeline: PdfTranslatePipeline
    /**
     * Null until a translation finishes, and again after an export that outlived the activity has
     * cleaned up; showPage and exportAndShare do nothing while it is null.
     */
    private var result: PdfTranslatePipeline.PdfResult? = null
    /**
     * Zero-based index into result.pages, clamped by showPage.
     */
    private var currentPage = 0
    /**
     * Kept only so the previous page can be recycled when the next one is decoded or the activity
     * is destroyed.
     */
    private var displayedBitmap: Bitmap? = null
    private var translationJob: Job? = null
    private var exportJob: Job? = null
    // Set when the activity is destroyed mid-export; the export job then removes the working files.
    private var cleanupResultAfterExport = false
    // Bumped per translation and on destroy so callbacks from stale runs are ignored.
    internal var operationGeneration = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPdfTranslateBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.setNavigationOnClickListener { finish() }

        pipeline = PdfTranslatePipeline(this)
        binding.btnPreviousPage.setOnClickListener { showPage(currentPage - 1) }
        binding.btnNextPage.setOnClickListener { showPage(currentPage + 1) }
        binding.btnSharePdf.setOnClickListener { exportAndShare() }

        val uri = intent?.data
        if (uri == null) {
            finish(); return
        }

        // Translation starts only once the feature is granted; on denial the paywall opens and
        // this screen closes.
        SubscriptionManager.requireFeature(
            this,
            SubscriptionManager.Feature.PDF_TRANSLATE,
            onGranted = { startTranslation(uri) },
            onDenied = {
                PaywallActivity.launch(this, SubscriptionManager.Feature.PDF_TRANSLATE)
                finish()
            },
        )
    }

    private fun startTranslation(uri: Uri) {
        translationJob?.cancel()
        // Capturing the new generation lets each callback below compare it with the field and drop
        // its work once another translation or onDestroy has bumped it.
        val generation = ++operationGeneration
        binding.progressPdf.visibility = View.VISIBLE
        binding.tvPdfStatus.setText(R.string.pdf_translating)
        translationJob = lifecycleScope.launch {
            try {
                // done is treated as zero-based: with done = 2 and total = 4 the status shows 3 of
                // 4 and the bar gets 3 * 100 / 4 = 75.
                val result = pipeline.translatePdf(uri, onPageDone = { done, total ->
                    if (generation != operationGeneration) return@translatePdf
                    binding.tvPdfStatus.text = getString(R.string.translation_progress, done + 1, total)
                    binding.progressPdf.progress = (done + 1) * 100 / total
                }) { percent, status ->
                    lifecycleScope.launch {
                        // The status callback re-posts through lifecycleScope, which runs on the
                        // main dispatcher, and checks the generation again because the post may
                        // run after the activity has moved on.
                        if (generation != operationGeneration) return@launch
                        binding.tvPdfStatus.text = status
                        binding.progressPdf.progress = percent
                    }
                }
                // A result that arrives for a stale generation is never stored, so its working
                // directory is deleted here or nothing else would remove it.
                if (generation != operationGeneration) {
                    result.workingDirectory.deleteRecursively()
                    return@launch
                }
                binding.progressPdf.visibility = View.GONE
                this@PdfTranslateActivity.result = result
                binding.tvPdfStatus.text = resources.getQuantityString(
                    R.plurals.pdf_pages_completed,
                    result.totalPages,
                    result.totalPages,
                )
                // With no pages the navigation and share controls stay hidden.
                if (result.pages.isNotEmpty()) {
                    binding.pdfActions.visibility = View.VISIBLE
                    showPage(0)
                }
                Toast.makeText(this@PdfTranslateActivity, "PDF翻译完成", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                // Cancellation from a newer startTranslation or from onDestroy ends the coroutine
                // quietly without touching the UI.
                if (e is CancellationException) return@launch
                if (generation == operationGeneration) {
                    binding.progressPdf.visibility = View.GONE
                    binding.tvPdfStatus.text = "翻译失败"
                    Toast.makeText(
                        this@PdfTranslateActivity,
                        "PDF 翻译失败，请重试",
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            }
        }
    }

    private fun showPage(index: Int) {
        val result = result ?: return
        if (result.pages.isEmpty()) return
        // Out-of-range requests snap to the ends: with 5 pages, -1 becomes 0 and 7 becomes 4, and
        // the matching button is then disabled.
        currentPage = index.coerceIn(0, result.pages.lastIndex)
        // If the image cannot be decoded the method returns and the previously shown page stays in
        // the view.
        val bitmap = BitmapFactory.decodeFile(result.pages[currentPage].translatedImageFile.absolutePath)
            ?: return
        // The page shown stays until a new one is decoded, so the view never holds a recycled bitmap.
        displayedBitmap?.recycle()
        displayedBitmap = bitmap
        binding.ivPdfPage.setImageBitmap(bitmap)
        binding.ivPdfPage.visibility = View.VISIBLE
        binding.tvPageNumber.text = getString(R.string.page_position, currentPage + 1, result.pages.size)
        binding.btnPreviousPage.isEnabled = currentPage > 0
        binding.btnNextPage.isEnabled = currentPage < result.pages.lastIndex
    }

    private fun exportAndShare() {
        val currentResult = result ?: return
        // A second tap while an export is running is ignored; the button is also disabled until
        // the finally block re-enables it.
        if (exportJob?.isActive == true) return
        binding.btnSharePdf.isEnabled = false
        exportJob = lifecycleScope.launch {
            try {
                val shareFile = withContext(Dispatchers.IO) {
                    // Files go under cacheDir/shared/pdf with a millisecond timestamp in the name,
                    // so repeated exports get distinct files.
                    val sharedDir = File(cacheDir, "shared/pdf").apply { mkdirs() }
                    val file = File(sharedDir, "translated_${System.currentTimeMillis()}.pdf")
                    // When the pipeline already produced a PDF it is copied as is and the page
                    // images are not used.
                    currentResult.translatedPdf?.let { source ->
                        source.copyTo(file, overwrite = true)
                        return@withContext file
                    }
                    val document = PdfDocument()
                    try {
                        currentResult.pages.forEachIndexed { index, page ->
                            val bitmap = BitmapFactory.decodeFile(page.translatedImageFile.absolutePath)
                                ?: throw IllegalStateException("无法读取第 ${index + 1} 页")
                            try {
                                // Each PDF page takes the pixel size of its image and a one-based
                                // page number.
                                val pageInfo = PdfDocument.PageInfo.Builder(
                                    bitmap.width,
                                    bitmap.height,
                                    index + 1,
                                ).create()
                                document.startPage(pageInfo).also { pdfPage ->
                                    pdfPage.canvas.drawBitmap(bitmap, 0f, 0f, null)
                                    document.finishPage(pdfPage)
                                }
                            } finally {
                                // Each bitmap is recycled right after drawing, so only one page
                                // image is held at a time during the rebuild.
                                if (!bitmap.isRecycled) bitmap.recycle()
                            }
                        }
                        file.outputStream().use(document::writeTo)
                    } catch (e: Throwable) {
                        // Any failure removes the partly written file before rethrowing to the
                        // outer catch; the document is closed on every path.
                        file.delete()
                        throw e
                    } finally {
                        document.close()
                    }
                    file
                }
                // The authority has to match a FileProvider declared for this package; the share
                // intent's flag grants the receiving app read access to this URI.
                val shareUri = FileProvider.getUriForFile(
                    this@PdfTranslateActivity,
                    "${packageName}.fileprovider",
                    shareFile,
                )
                startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                    type = "application/pdf"
                    putExtra(Intent.EXTRA_STREAM, shareUri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }, "分享翻译 PDF"))
            } catch (e: Exception) {
                // Cancellation is rethrown so the job ends cancelled instead of showing an export
                // error.
                if (e is CancellationException) throw e
                Toast.makeText(
                    this@PdfTranslateActivity,
                    "PDF 导出失败，请重试",
                    Toast.LENGTH_SHORT,
                ).show()
            } finally {
                if (!isDestroyed) binding.btnSharePdf.isEnabled = true
                // When onDestroy ran during the export it skipped deleting the working directory,
                // so the deletion happens here once the copy or rebuild no longer reads those
                // files.
                if (cleanupResultAfterExport) {
                    result?.workingDirectory?.deleteRecursively()
                    result = null
                }
            }
        }
    }

    override fun onDestroy() {
        // Bumping the generation first makes pending progress updates and a late translation
        // result treat themselves as stale.
        operationGeneration++
        translationJob?.cancel()
        translationJob = null
        // The running state is read before cancel because a cancelled job stops reporting active
        // at once, while its finally block still has to clean up.
        val exportRunning = exportJob?.isActive == true
        cleanupResultAfterExport = exportRunning
        exportJob?.cancel()
        displayedBitmap?.recycle()
        binding.ivPdfPage.setImageDrawable(null)
        // Without a running export the working files are removed here; otherwise the export job
        // removes them.
        if (!exportRunning) result?.workingDirectory?.deleteRecursively()
        super.onDestroy()
    }
}
