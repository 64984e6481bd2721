/*
 * Runs the PDF translation screen end to end. A PDF is built in the cache with PDFBox and passed
 * as the activity's data URI. The test waits until the action row shows or a failure status
 * appears, then checks the rendered page bitmap and steps through the pages. It reads the shared
 * file back with PDFBox to check its text. File roots are reset before each test and the session
 * is ended after it, so cached pages and sign-in state do not carry over.
 */
package com.jalnorix.app.home

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.IntentCompat
import com.jalnorix.app.R
import com.jalnorix.app.TestServer
import com.jalnorix.app.idleUntil
import com.jalnorix.app.account.PaywallActivity
import com.jalnorix.app.translate.TranslationPreferences
import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** A PDF made here, translated from its screen through the stand-in PDF gateway, paged through and shared. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PdfTranslateActivityTest {
    private val server = TestServer.server
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestServer.freshFileRoots()

    @After
    fun signOut() = TestServer.signOut()

    /** Two US Letter pages of text. */
    private fun pdf(vararg pages: List<String>): File = File(app.cacheDir, "paper.pdf").also { file ->
        PDDocument().use { doc ->
            pages.forEach { lines ->
                val page = PDPage().also(doc::addPage)
                // Each vararg list becomes one page, and each string in it a line; PDPage()
                // defaults to US Letter, 612 x 792 points.
                PDPageContentStream(doc, page).use { cs ->
                    cs.beginText(); cs.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 14f); cs.setLeading(20f)
                    // Text starts 72 points from the left and 700 up from the bottom;
                    // setLeading(20f) makes each newLine move down 20 points.
                    cs.newLineAtOffset(72f, 700f)
                    lines.forEach { cs.showText(it); cs.newLine() }
                    cs.endText()
                }
            }
            // Saved inside use, so the document is closed once it is written; the file is always
            // cache/paper.pdf, replacing any earlier one.
            doc.save(file)
        }
    }

    @Test
    fun signedInPdfIsTranslatedByTheGatewayViewedAndShared() {
        TestServer.signInPaid()
        // French is chosen before the screen opens, so the shared PDF's lines can be checked
        // against French translations.
        TranslationPreferences.setTargetLang(app, TranslationPreferences.getSupportedLanguages().first { it.code == "fr" })
        val source = pdf(listOf("Hello world", "Good morning"), listOf("Thank you my friend"))
        val activity = Robolectric.buildActivity(
            PdfTranslateActivity::class.java, Intent(app, PdfTranslateActivity::class.java).setData(Uri.fromFile(source)),
        ).setup().get()
        val status = activity.findViewById<TextView>(R.id.tvPdfStatus)
        // Waits up to 40 seconds for either the visible actions or the failure status, so a failed
        // job ends the wait early and the next assert shows its status.
        idleUntil(40_000) { activity.findViewById<View>(R.id.pdfActions).visibility == View.VISIBLE || status.text.toString() == "翻译失败" }
        assertEquals("已完成 2 页", status.text.toString())

        // The first page is shown at twice its 612 x 792 points, with the blue translation lines drawn.
        val pageNumber = activity.findViewById<TextView>(R.id.tvPageNumber)
        assertEquals("1 / 2", pageNumber.text.toString())
        val page = (activity.findViewById<ImageView>(R.id.ivPdfPage).drawable as BitmapDrawable).bitmap
        // Twice 612 x 792 gives 1224 x 1584.
        assertEquals(1224 to 1584, page.width to page.height)
        val pixels = IntArray(page.width * page.height).also { page.getPixels(it, 0, page.width, 0, 0, page.width, page.height) }
        // Counts strongly blue pixels, with blue over 120 and more than 60 above red; the source
        // text is black, so more than 500 of them means translation lines were drawn.
        assertTrue(pixels.count { Color.blue(it) > 120 && Color.blue(it) - Color.red(it) > 60 } > 500)
        // More than half white keeps the page a mostly blank rendering rather than a filled area.
        assertTrue(pixels.count { it == Color.WHITE } > pixels.size / 2)

        activity.findViewById<View>(R.id.btnNextPage).performClick()
        assertEquals("2 / 2", pageNumber.text.toString())
        // Next is disabled on the last page.
        assertFalse(activity.findViewById<View>(R.id.btnNextPage).isEnabled)
        activity.findViewById<View>(R.id.btnPreviousPage).performClick()
        assertEquals("1 / 2", pageNumber.text.toString())

        activity.findViewById<View>(R.id.btnSharePdf).performClick()
        var chooser: Intent? = null
        // The chooser starts only after the shared file is written, so it is polled with the same
        // 40-second limit.
        idleUntil(40_000) { chooser = shadowOf(activity).nextStartedActivity; chooser != null }
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT, and that intent's EXTRA_STREAM
        // names the file.
        val send = IntentCompat.getParcelableExtra(chooser!!, Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = IntentCompat.getParcelableExtra(send, Intent.EXTRA_STREAM, Uri::class.java)!!
        val shared = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        Loader.loadPDF(shared).use { doc ->
            assertEquals(2, doc.numberOfPages)
            val text = PDFTextStripper().getText(doc).lines().map(String::trim)
            // Each source line is followed by its translation in page order, so the first five
            // lines interleave English and French.
            assertEquals(listOf("Hello world", "Bonjour monde", "Good morning", "Bon matin", "Thank you my friend"), text.take(5))
            assertTrue(text.joinToString("|"), text.contains("Merci vous mon ami"))
        }

        // A page whose image is gone leaves the shown page intact, not a recycled bitmap.
        app.cacheDir.walk().single { it.name == "page_00001.png" }.delete()
        // The deleted image is the one this tap would load; the bitmap still shown must not have
        // been recycled when the load fails.
        activity.findViewById<View>(R.id.btnNextPage).performClick()
        assertFalse((activity.findViewById<ImageView>(R.id.ivPdfPage).drawable as BitmapDrawable).bitmap.isRecycled)
    }

    @Test
    fun freeUserGetsThePaywall() {
        // Opens without signing in, so the user has no paid plan.
        val activity = Robolectric.buildActivity(
            PdfTranslateActivity::class.java, Intent(app, PdfTranslateActivity::class.java).setData(Uri.fromFile(pdf(listOf("Hello")))),
        ).setup().get()
        assertEquals(PaywallActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // After sending the user to the paywall, the screen finishes itself.
        assertTrue(activity.isFinishing)
    }
}
