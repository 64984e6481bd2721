/*
 * Builds a small EPUB in the cache, opens EpubTranslateActivity on its file URI and checks the
 * whole path. For a paid user the book is translated and the daily usage rises. The export then
 * shares a bilingual copy through the file provider, which is unzipped and compared entry by
 * entry. A second test shows a free user is stopped before any translation. setUp resets the file
 * roots before each test and signOut clears the session after, so the paid state does not carry
 * over.
 */
package com.jalnorix.app.home

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.content.IntentCompat
import com.jalnorix.app.R
import com.jalnorix.app.TestServer
import com.jalnorix.app.idleUntil
import com.jalnorix.app.account.UsageTracker
import java.io.ByteArrayInputStream
import java.io.File
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** An EPUB built here, translated from its screen, exported, and the exported book read back. */
@RunWith(RobolectricTestRunner::class)
class EpubTranslateActivityTest {
    private val server = TestServer.server
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestServer.freshFileRoots()

    @After
    fun signOut() = TestServer.signOut()

    /** The source book: mimetype deliberately not first, two chapters (one with a <pre>), a stylesheet. */
    private fun book(): File = File(app.cacheDir, "book.epub").apply {
        // Entries are written in this order with ZipOutputStream's default deflate method,
        // mimetype last. The export has to move mimetype to the front and store it uncompressed.
        ZipOutputStream(outputStream()).use { zip ->
            fun put(name: String, text: String) { zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()); zip.closeEntry() }
            put("META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OEBPS/content.opf\"/></rootfiles></container>")
            // The title holds a colon and spaces, and the shared file name below shows them turned
            // into My_Book_Vol_1.
            put("OEBPS/content.opf", "<package><metadata><dc:title>My Book: Vol 1</dc:title></metadata></package>")
            // The second paragraph has a class attribute and inline <b> markup. The original is
            // kept untouched and the translation is added after it as a new paragraph.
            put("OEBPS/ch1.xhtml", "<html><body><p>Hello world</p>\n<p class=\"x\">Good <b>morning</b></p></body></html>")
            put("OEBPS/ch2.xhtml", "<html><body><h1>Two</h1><pre>x = 1</pre><p>Thank you</p></body></html>")
            put("OEBPS/style.css", "p { margin: 0 }")
            put("mimetype", "application/epub+zip")
        }
    }

    @Test
    fun bookIsTranslatedExportedAndReadBackBilingual() {
        TestServer.signInPaid()
        // Usage is read before the run, so the check below proves the translation counted against
        // the daily figure.
        val usedBefore = UsageTracker.getDailyUsed(app)
        val screen = Robolectric.buildActivity(
            EpubTranslateActivity::class.java, Intent(app, EpubTranslateActivity::class.java).setData(Uri.fromFile(book())),
        ).setup()
        val activity = screen.get()
        val export = activity.findViewById<View>(R.id.btnExportEpub)
        // The export button showing is the signal that translation has finished. The wait allows
        // up to 20 s.
        idleUntil(20_000) { export.visibility == View.VISIBLE }
        assertEquals("翻译完成：My Book: Vol 1", activity.findViewById<TextView>(R.id.tvStatus).text.toString())
        // Only ch1 and ch2 count as chapters, not the stylesheet.
        assertEquals("已翻译 2 章", activity.findViewById<TextView>(R.id.tvChapterInfo).text.toString())
        assertTrue(UsageTracker.getDailyUsed(app) > usedBefore)

        export.performClick()
        var chooser: Intent? = null
        // nextStartedActivity removes the intent it returns, so the first non-null one is kept in
        // chooser.
        idleUntil(20_000) { chooser = shadowOf(activity).nextStartedActivity; chooser != null }
        val send = IntentCompat.getParcelableExtra(chooser!!, Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/epub+zip", send.type)
        val uri = IntentCompat.getParcelableExtra(send, Intent.EXTRA_STREAM, Uri::class.java)!!
        // The file name is derived from the book title and served from the shared_epub path of the
        // provider.
        assertEquals("content://com.jalnorix.app.fileprovider/shared_epub/bilingual_My_Book_Vol_1.epub", uri.toString())

        val entries = linkedMapOf<String, String>()
        val bytes = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
            generateSequence { zip.nextEntry }.forEach { entry ->
                val data = zip.readBytes()
                // EPUB containers need mimetype stored uncompressed. A stored entry's CRC must
                // match its bytes, so it is recomputed over the data read here.
                if (entry.name == "mimetype") {
                    assertEquals(ZipEntry.STORED, entry.method)
                    assertEquals(CRC32().apply { update(data) }.value, entry.crc)
                }
                entries[entry.name] = data.decodeToString()
            }
        }
        // The remaining entries keep the source order once mimetype has moved to the front.
        assertEquals(
            listOf("mimetype", "META-INF/container.xml", "OEBPS/content.opf", "OEBPS/ch1.xhtml", "OEBPS/ch2.xhtml", "OEBPS/style.css"),
            entries.keys.toList(),
        )
        assertEquals("application/epub+zip", entries["mimetype"])
        // Each <p> gets a following sibling, joined by a newline, that holds its translation under
        // the bilingual class. The <b> text inside the second paragraph is translated together
        // with the rest as one string.
        assertEquals(
            "<html><body><p>Hello world</p>\n<p class=\"immersive-translate-bilingual\">你好世界</p>\n" +
                "<p class=\"x\">Good <b>morning</b></p>\n<p class=\"immersive-translate-bilingual\">好早上</p></body></html>",
            entries["OEBPS/ch1.xhtml"],
        )
        // The <pre> before the paragraph is not taken for one.
        assertEquals(
            "<html><body><h1>Two</h1><pre>x = 1</pre><p>Thank you</p>\n<p class=\"immersive-translate-bilingual\">谢谢你</p></body></html>",
            entries["OEBPS/ch2.xhtml"],
        )
        // The stylesheet passes through unchanged.
        assertEquals("p { margin: 0 }", entries["OEBPS/style.css"])

        // Recreated (e.g. rotated), the screen does not translate the shared book again.
        screen.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        // After recreation the status shows the initial prompt again, so translation was not
        // restarted from the intent's data.
        assertEquals("请选择要翻译的电子书", screen.get().findViewById<TextView>(R.id.tvStatus).text.toString())
    }

    @Test
    fun freeUserIsNotTranslated() {
        // No signInPaid here, so the session is the signed-out one left by the previous test's
        // signOut.
        val activity = Robolectric.buildActivity(
            EpubTranslateActivity::class.java, Intent(app, EpubTranslateActivity::class.java).setData(Uri.fromFile(book())),
        ).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The plan check shows its upgrade dialog and the book is left untouched.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("请选择要翻译的电子书", activity.findViewById<TextView>(R.id.tvStatus).text.toString())
        // A hidden progress bar shows no translation job was started.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressEpub).visibility)
    }
}
