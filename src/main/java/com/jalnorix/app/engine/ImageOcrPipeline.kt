/*
 * Turns an image into a copy with translated text painted over it. The URI path decodes the image
 * at a size from ImageDecodeSizing. When the account is logged in, it hands the URI to
 * remoteGateway and uses the bitmap that comes back. Otherwise, and always for a bitmap passed in
 * directly, data flows recognizeText → ImageOcrBudget.select → translateBlocks → renderOverlay.
 * Each recognizer is built per call and closed in its task callbacks. The returned OcrResult holds
 * both the decoded bitmap and a separate rendered bitmap.
 */
package com.jalnorix.app.engine

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri

import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import com.google.mlkit.vision.text.japanese.JapaneseTextRecognizerOptions
import com.google.mlkit.vision.text.korean.KoreanTextRecognizerOptions
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.jalnorix.app.account.AccountManager
import com.jalnorix.app.translate.TranslationPreferences
import com.jalnorix.app.translate.engine.EngineRegistry
import com.jalnorix.app.translate.engine.TranslateRequest

import java.io.InputStream

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Multi-language OCR + translation overlay + backend routing.
 *
 * Local flow:
 *   ML Kit Text Recognition → block-level OCR → translate per block → Canvas overlay
 *
 * Remote flow:
 *   [ImageTranslationGateway.translate] is called instead when [AccountManager.isLoggedIn]
 *   is true.
 *
 * Supported source languages for OCR: Latin, Chinese, Japanese, Korean.
 */
class ImageOcrPipeline(private val context: Context) {

    /**
     * Backend gateway used when the user is logged in.
     */
    private val remoteGateway = ImageTranslationGateway(context.applicationContext)

    /**
     * translation defaults to empty, and renderOverlay skips such blocks, so their original pixels
     * stay visible.
     */
    data class OcrBlock(
        val text: String,
        val boundingBox: Rect,
        val translation: String = ""
    )

    /**
     * In the local path renderedBitmap is a mutable copy of originalBitmap. In the remote path it
     * is the gateway's bitmap, and blocks is empty.
     */
    data class OcrResult(
        val blocks: List<OcrBlock>,
        val originalBitmap: Bitmap,
        val renderedBitmap: Bitmap
    )

    /**
     * The id strings are not read in this class; recognizer choice and translation source code
     * switch on the constant itself.
     */
    enum class SourceLang(val id: String) {
        LATIN("latin"),
        CHINESE("chinese"),
        JAPANESE("japanese"),
        KOREAN("korean")
    }

    /**
     * Builds a new client on every call and caches nothing; recognizeText closes it once the task
     * completes.
     */
    private fun getRecognizer(lang: SourceLang): TextRecognizer = when (lang) {
        SourceLang.CHINESE -> TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())
        SourceLang.JAPANESE -> TextRecognition.getClient(JapaneseTextRecognizerOptions.Builder().build())
        SourceLang.KOREAN -> TextRecognition.getClient(KoreanTextRecognizerOptions.Builder().build())
        SourceLang.LATIN -> TextRecognition.getClient(TextRecognizerOptions.Builder().build())
    }

    /**
     * Process an image URI: OCR → translate → overlay.
     *
     * When the user is logged in the image is forwarded to the backend gateway —
     * callers receive [OcrResult.blocks] = empty and [OcrResult.renderedBitmap] = the
     * bitmap returned by the gateway.
     * When not logged in the local ML Kit pipeline runs instead.
     * The loaded bitmap is recycled if any step fails.
     */
    suspend fun process(uri: Uri, sourceLang: SourceLang = SourceLang.LATIN): OcrResult {
        // The bitmap is decoded before the login check, so the remote path also pays for decoding
        // in order to return it as originalBitmap.
        val bitmap = loadBitmap(uri)
        try {
            if (AccountManager.isLoggedIn()) {
                val targetLang = TranslationPreferences.getTargetLang(context).code
                val rendered = remoteGateway.translate(uri, targetLang)
                return OcrResult(emptyList(), bitmap, rendered)
            }

            val ocrBlocks = ImageOcrBudget.select(recognizeText(bitmap, sourceLang))
            val translated = translateBlocks(ocrBlocks, sourceLang)
            val rendered = renderOverlay(bitmap, translated)
            return OcrResult(translated, bitmap, rendered)
        } catch (t: Throwable) {
            // The caller never receives the bitmap on failure, so it is recycled here; rethrowing
            // keeps the original exception, including cancellation.
            bitmap.recycle()
            throw t
        }
    }

    /**
     * Process an already-loaded bitmap with the local pipeline.
     */
    suspend fun process(bitmap: Bitmap, sourceLang: SourceLang = SourceLang.LATIN): OcrResult {
        // Unlike the URI overload, this one ignores login state and does not recycle on failure,
        // so the caller keeps ownership of the bitmap.
        val ocrBlocks = ImageOcrBudget.select(recognizeText(bitmap, sourceLang))
        val translated = translateBlocks(ocrBlocks, sourceLang)
        val rendered = renderOverlay(bitmap, translated)
        return OcrResult(translated, bitmap, rendered)
    }

    // ── OCR ────────────────────────────────────────────────────────────────

    private suspend fun loadBitmap(uri: Uri): Bitmap = withContext(Dispatchers.IO) {
        // Opening and closing the stream only checks readability, turning a null from the resolver
        // into IllegalArgumentException before ImageDecoder runs.
        val stream: InputStream = context.contentResolver.openInputStream(uri)
            ?: throw IllegalArgumentException("Cannot open URI: $uri")
        stream.close()

        val source = ImageDecoder.createSource(context.contentResolver, uri)
        ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            // The software allocator keeps the pixels in CPU memory instead of a hardware bitmap.
            // setTargetSize is called only when fit returns a size different from the source.
            val target = ImageDecodeSizing.fit(info.size.width, info.size.height)
            if (target.width != info.size.width || target.height != info.size.height) {
                decoder.setTargetSize(target.width, target.height)
            }
        }
    }

    private suspend fun recognizeText(bitmap: Bitmap, lang: SourceLang): List<OcrBlock> =
        suspendCancellableCoroutine { cont ->
            val recognizer = getRecognizer(lang)
            // Rotation 0 means the bitmap is treated as already upright.
            val image = InputImage.fromBitmap(bitmap, 0)

            recognizer.process(image)
                .addOnSuccessListener { result ->
                    val blocks = result.textBlocks.mapNotNull { block ->
                        val bounds = block.boundingBox ?: return@mapNotNull null
                        OcrBlock(text = block.text, boundingBox = bounds)
                    }
                    // The recognizer is closed before resuming in both listeners, so it is
                    // released on both success and failure.
                    recognizer.close()
                    cont.resume(blocks)
                }
                .addOnFailureListener { e ->
                    recognizer.close()
                    cont.resumeWithException(e)
                }
        }

    // ── Translation ────────────────────────────────────────────────────────

    private suspend fun translateBlocks(
        blocks: List<OcrBlock>,
        sourceLang: SourceLang
    ): List<OcrBlock> {
        // The early return avoids reading the engine and preferences when there is nothing to
        // translate.
        if (blocks.isEmpty()) return blocks

        val engine = EngineRegistry.getDefault(context)
        val target = TranslationPreferences.getTargetLang(context).code
        // The Latin recognizer covers many languages, so it uses the user's source-language
        // preference; the CJK scripts map to fixed codes.
        val source = when (sourceLang) {
            SourceLang.LATIN -> TranslationPreferences.getSourceLangCode(context)
            SourceLang.CHINESE -> "zh-CN"
            SourceLang.JAPANESE -> "ja"
            SourceLang.KOREAN -> "ko"
        }

        return coroutineScope {
            val results = mutableListOf<OcrBlock>()
            // At most four blocks are translated concurrently, and the batches run one after
            // another. For example, 10 blocks become batches of 4, 4 and 2. awaitAll returns
            // results in deferred order, so the output keeps the input order.
            blocks.chunked(4).forEach { batch ->
                val deferreds = batch.map { block ->
                    async(Dispatchers.IO) {
                        // Chunks of one block are translated sequentially and joined with no
                        // separator. getOrThrow makes any failed chunk throw, which cancels the
                        // coroutineScope and its sibling tasks and propagates out of process.
                        val translations = ImageOcrBudget.chunks(block.text).map { chunk ->
                            engine.translate(TranslateRequest(chunk, source, target)).getOrThrow().translatedText
                        }
                        block.copy(translation = translations.joinToString(""))
                    }
                }
                results.addAll(deferreds.awaitAll())
            }
            results
        }
    }

    // ── Overlay rendering ──────────────────────────────────────────────────

    private fun renderOverlay(original: Bitmap, blocks: List<OcrBlock>): Bitmap {
        // Drawing on a mutable ARGB_8888 copy leaves the original bitmap untouched.
        val result = original.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(result)

        val bgPaint = Paint().apply {
            color = Color.WHITE
            // An alpha of 220 out of 255 mostly hides the source text under the translation.
            alpha = 220
            style = Paint.Style.FILL
        }

        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textAlign = Paint.Align.LEFT
        }

        for (block in blocks) {
            if (block.translation.isEmpty()) continue

            val box = block.boundingBox
            canvas.drawRect(box, bgPaint)

            // The fitted size is set on textPaint before wrapText, so breakText measures at the
            // same size that is drawn.
            textPaint.textSize = fitTextSize(
                block.translation,
                box.width().toFloat(),
                box.height().toFloat(),
                textPaint
            )

            val lines = wrapText(block.translation, textPaint, box.width().toFloat())
            val fontMetrics = textPaint.fontMetrics
            val lineHeight = fontMetrics.descent - fontMetrics.ascent
            // Ascent is negative, so lineHeight is positive and the first baseline sits one full
            // line below top. For example, top 100 and lineHeight 30 give baselines at 130, 160
            // and so on.
            var y = box.top + lineHeight

            for (line in lines) {
                // Lines whose baseline passes the box bottom are dropped rather than shrunk to
                // fit.
                if (y > box.bottom) break
                canvas.drawText(line, box.left.toFloat(), y, textPaint)
                y += lineHeight
            }
        }

        return result
    }

    private fun fitTextSize(text: String, maxW: Float, maxH: Float, paint: Paint): Float {
        // The size starts at 80% of the box height and drops by 2 while the single-line width
        // exceeds three box widths, which allows about three wrapped lines. For a 200×50 box it
        // starts at 40. The clamp then caps tall boxes at 60 and lifts tiny ones to 10, even if
        // text then overflows.
        var size = maxH * 0.8f
        paint.textSize = size
        while (paint.measureText(text) > maxW * 3f && size > 8f) {
            size -= 2f
            paint.textSize = size
        }
        return size.coerceIn(10f, 60f)
    }

    private fun wrapText(text: String, paint: Paint, maxWidth: Float): List<String> {
        val lines = mutableListOf<String>()
        var remaining = text
        while (remaining.isNotEmpty()) {
            // With measureForwards true, breakText returns how many characters fit, so lines split
            // mid-word. A count of 0, as when width is zero or negative, ends the loop, and the
            // rest of the text is dropped.
            val count = paint.breakText(remaining, true, maxWidth, null)
            if (count == 0) break
            lines.add(remaining.substring(0, count))
            remaining = remaining.substring(count)
        }
        return lines
    }
}
