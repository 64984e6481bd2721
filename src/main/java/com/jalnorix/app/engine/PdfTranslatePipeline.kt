/*
 * Translates a PDF into one PNG image per page, stored in a fresh working directory under the app
 * cache. translatePdf first deletes leftover working directories. When an account is logged in, it
 * sends the document to the remote client and rasterises the translated PDF that comes back.
 * Otherwise it renders each source page itself and passes the bitmap through the OCR pipeline,
 * which returns a drawn bitmap and text blocks. Both paths share renderPage, use the same
 * zero-padded file names, report progress on the main thread after each page, and delete the
 * working directory before rethrowing any failure.
 */
package com.jalnorix.app.engine

import android.content.Context
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.jalnorix.app.account.AccountManager
import com.jalnorix.app.translate.TranslationPreferences
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Pipeline for translating PDF documents.
 *
 * Logged-in users get the document translated remotely by [BabelDocClient], and the
 * translated PDF's pages are then rendered to images. Otherwise each page is rendered
 * to a bitmap via [PdfRenderer] and processed by [ImageOcrPipeline].
 */
class PdfTranslatePipeline(private val context: Context) {

    private val ocrPipeline = ImageOcrPipeline(context)
    private val babelDocClient = BabelDocClient(context.applicationContext)

    /**
     * One saved image per page; blocks is always empty when the page came from the remote path.
     */
    data class PageResult(
        val pageIndex: Int,
        val translatedImageFile: File,
        val blocks: List<ImageOcrPipeline.OcrBlock>,
    )

    /**
     * translatedPdf is set only by the remote path; the caller owns workingDirectory and its files
     * after a successful return.
     */
    data class PdfResult(
        val totalPages: Int,
        val pages: List<PageResult>,
        val workingDirectory: File,
        val translatedPdf: File? = null
    )

    suspend fun translatePdf(
        uri: Uri,
        sourceLang: ImageOcrPipeline.SourceLang = ImageOcrPipeline.SourceLang.LATIN,
        onPageDone: ((pageIndex: Int, totalPages: Int) -> Unit)? = null,
        onRemoteProgress: ((percent: Int, detail: String) -> Unit)? = null,
    ): PdfResult = withContext(Dispatchers.IO) {
        // Remove working directories left over from earlier runs.
        context.cacheDir.listFiles { f ->
            f.isDirectory && f.name.startsWith("pdf_translation_")
        }?.forEach { it.deleteRecursively() }

        // The timestamped name keeps the cleanup prefix, so the next run's cleanup removes this
        // directory too.
        val workDir = File(context.cacheDir, "pdf_translation_${System.currentTimeMillis()}")
        workDir.mkdirs()

        try {
            // The logged-in check alone chooses the path; the remote path ignores sourceLang and
            // uses the saved target language instead.
            if (AccountManager.isLoggedIn()) {
                val remote = babelDocClient.translate(
                    uri,
                    workDir,
                    TranslationPreferences.getTargetLang(context).code,
                    onRemoteProgress,
                )
                // return@withContext leaves the whole IO block, so local rendering is skipped,
                // while remote failures still reach the catch below.
                return@withContext renderTranslatedPdf(
                    remote.file,
                    remote.pageCount,
                    workDir,
                    onPageDone,
                )
            }

            val descriptor = context.contentResolver.openFileDescriptor(uri, "r")
                ?: throw IllegalArgumentException("Cannot open PDF: $uri")
            descriptor.use { pfd ->
                PdfRenderer(pfd).use { renderer ->
                    val totalPages = renderer.pageCount
                    // The page count is checked before any page bitmap is allocated.
                    PdfDocumentLimits.validatePageCount(totalPages)
                    val pageResults = mutableListOf<PageResult>()

                    for (i in 0 until totalPages) {
                        // The page is closed right after rendering, because PdfRenderer allows
                        // only one open page at a time and the OCR step can take long.
                        val renderedBitmap = renderer.openPage(i).use { page -> renderPage(page) }
                        var ocrBitmap: Bitmap? = null
                        try {
                            val ocrResult = ocrPipeline.process(renderedBitmap, sourceLang)
                            ocrBitmap = ocrResult.renderedBitmap

                            // Zero padding makes names sort in page order, for example index 7
                            // becomes page_00007.png.
                            val fileName = "page_${i.toString().padStart(5, '0')}.png"
                            val translatedFile = File(workDir, fileName)
                            translatedFile.outputStream().buffered().use { out ->
                                if (!ocrResult.renderedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                                    throw IllegalStateException("无法保存第 ${i + 1} 页翻译结果")
                                }
                            }

                            pageResults.add(
                                PageResult(
                                    pageIndex = i,
                                    translatedImageFile = translatedFile,
                                    blocks = ocrResult.blocks,
                                )
                            )
                        } finally {
                            // The OCR result may be the very bitmap that was passed in; the
                            // identity check leaves that case to the line below, so one bitmap is
                            // never recycled twice.
                            if (ocrBitmap != null && ocrBitmap !== renderedBitmap && !ocrBitmap.isRecycled) {
                                ocrBitmap.recycle()
                            }
                            if (!renderedBitmap.isRecycled) renderedBitmap.recycle()
                        }
                        // Progress is reported only after the page file is written and its bitmaps
                        // are freed.
                        withContext(Dispatchers.Main) {
                            onPageDone?.invoke(i, totalPages)
                        }
                    }

                    PdfResult(
                        totalPages = totalPages,
                        pages = pageResults,
                        workingDirectory = workDir,
                    )
                }
            }
        } catch (error: Throwable) {
            // Catching Throwable also covers coroutine cancellation, so a partly filled directory
            // is removed on every failure path.
            workDir.deleteRecursively()
            throw error
        }
    }

    private suspend fun renderTranslatedPdf(
        translatedPdf: File,
        reportedPageCount: Int,
        workDir: File,
        onPageDone: ((Int, Int) -> Unit)?,
    ): PdfResult {
        val pageResults = mutableListOf<PageResult>()
        ParcelFileDescriptor.open(translatedPdf, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
            PdfRenderer(descriptor).use { renderer ->
                val totalPages = renderer.pageCount
                PdfDocumentLimits.validatePageCount(totalPages)
                for (index in 0 until totalPages) {
                    val bitmap = renderer.openPage(index).use { page -> renderPage(page) }
                    try {
                        val output = File(workDir, "page_${index.toString().padStart(5, '0')}.png")
                        output.outputStream().buffered().use { stream ->
                            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                                throw IllegalStateException("无法保存第 ${index + 1} 页翻译结果")
                            }
                        }
                        pageResults.add(PageResult(index, output, emptyList()))
                    } finally {
                        if (!bitmap.isRecycled) bitmap.recycle()
                    }
                    withContext(Dispatchers.Main) {
                        onPageDone?.invoke(index, totalPages)
                    }
                }
                // The renderer's page count is used unless it is zero, in which case the count
                // reported by the remote client is returned with an empty page list.
                return PdfResult(if (totalPages > 0) totalPages else reportedPageCount, pageResults, workDir, translatedPdf)
            }
        }
    }

    private fun renderPage(page: PdfRenderer.Page): Bitmap {
        val dimensions = PdfPageSizing.fit(page.width, page.height)
        // The bitmap size comes from PdfPageSizing.fit rather than from the page's raw point size.
        val bitmap = Bitmap.createBitmap(dimensions.width, dimensions.height, Bitmap.Config.ARGB_8888)
        // PdfRenderer leaves pixels untouched wherever the page draws nothing, so without the
        // white fill, blank areas would stay transparent in the PNG.
        bitmap.eraseColor(android.graphics.Color.WHITE)
        // The null clip and null transform draw the whole page scaled to fill the bitmap.
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
        return bitmap
    }
}
