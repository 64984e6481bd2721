package com.jalnorix.app.engine

import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import com.jalnorix.app.TestServer
import com.jalnorix.app.translate.TranslationPreferences
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The local path, signed out: each page rendered, OCR'd, translated and drawn. The PDF screen
 * cannot reach it (its plan check needs a paid account, which is a signed-in one), so the
 * pipeline is driven directly.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PdfTranslatePipelineTest {
    @Test
    fun signedOutPagesAreRenderedRecognisedTranslatedAndDrawn() {
        // Each Robolectric sandbox has its own TestServer; reading it points the app at this one.
        TestServer.server
        val app = RuntimeEnvironment.getApplication()
        TranslationPreferences.setTargetLang(app, TranslationPreferences.getSupportedLanguages().first { it.code == "fr" })
        val pdf = File(app.cacheDir, "local.pdf").also { file ->
            PDDocument().use { doc ->
                PDPageContentStream(doc, PDPage().also(doc::addPage)).use { cs ->
                    cs.beginText(); cs.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 32f)
                    cs.newLineAtOffset(72f, 650f); cs.showText("Hello world"); cs.endText()
                }
                doc.save(file)
            }
        }
        val pagesDone = mutableListOf<Pair<Int, Int>>()
        @Suppress("OPT_IN_USAGE")
        val job = GlobalScope.async(Dispatchers.IO) {
            PdfTranslatePipeline(app).translatePdf(Uri.fromFile(pdf), onPageDone = { i, n -> pagesDone += i to n })
        }
        val deadline = System.currentTimeMillis() + 60_000
        while (!job.isCompleted && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        val result = runBlocking { job.await() }

        assertEquals(listOf(0 to 1), pagesDone)
        assertEquals(1, result.totalPages)
        assertNull(result.translatedPdf)
        val block = result.pages.single().blocks.single()
        assertEquals("Hello world" to "Bonjour monde", block.text to block.translation)
        // The block's box on the 1224 x 1584 page image is painted over with the translation.
        val page = BitmapFactory.decodeFile(result.pages.single().translatedImageFile.absolutePath)
        assertEquals(1224 to 1584, page.width to page.height)
        val box = block.boundingBox
        assertTrue(box.toString(), box.top in 150..300 && box.left in 100..200)
        val inBox = (box.left until box.right).flatMap { x -> (box.top until box.bottom).map { y -> page.getPixel(x, y) } }
        // Dark translation text over the original, which shows faintly through the white backing.
        assertTrue(inBox.count { Color.red(it) < 60 } > 300)
        assertTrue(inBox.count { Color.red(it) in 200..240 } > inBox.size / 10)
    }
}
