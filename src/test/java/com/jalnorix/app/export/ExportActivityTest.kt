/*
 * Drives ExportActivity through Robolectric, started from the very intent that
 * ExportActivity.launch sends. First an empty history is checked, then two rows are inserted and
 * each export button must write them in its own format and share the file through a chooser. The
 * helper open() waits until the screen is ready. The loop waits again after each export, so
 * buttons are only clicked while enabled.
 */
package com.jalnorix.app.export

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import com.jalnorix.app.R
import com.jalnorix.app.idleUntil
import com.jalnorix.app.data.AppDatabase
import com.jalnorix.app.data.TranslationHistory
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** History export, started as ExportActivity.launch starts it. */
@RunWith(RobolectricTestRunner::class)
class ExportActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun open(): ExportActivity {
        // A plain host Activity captures the real launch intent, extras included, and replays it
        // into the export screen.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        ExportActivity.launch(host)
        val intent = shadowOf(host).nextStartedActivity
        val a = Robolectric.buildActivity(ExportActivity::class.java, intent).setup().get()
        // An enabled TXT button is taken as the sign that the screen has finished loading.
        idleUntil { a.findViewById<Button>(R.id.btnExportTxt).isEnabled }
        return a
    }

    @Test
    fun eachFormatIsWrittenWithTheRowsAndSharedThroughTheProvider() {
        val dao = AppDatabase.get(app).translationDao()
        runBlocking { dao.clearHistory() }
        open().findViewById<Button>(R.id.btnExportHtml).performClick()
        // With no rows, the HTML export only shows the empty-history toast.
        assertEquals("暂无翻译记录", ShadowToast.getTextOfLatestToast())

        runBlocking {
            // This row carries HTML specials, a tab and a newline, so each format's handling
            // shows. HTML escapes the specials, TXT keeps them as they are, and the tab-separated
            // export turns the tab and newline into spaces.
            dao.insertHistory(TranslationHistory(sourceText = "a <b> & c", translatedText = "甲\t乙\n丙", timestamp = 1_000L))
            dao.insertHistory(TranslationHistory(sourceText = "hello world", translatedText = "你好世界", timestamp = 2_000L))
        }
        val a = open()
        // The info line must mention the row count, 2.
        assertTrue(a.findViewById<TextView>(R.id.tvExportInfo).text.contains("2"))
        val cases = listOf(
            Triple(R.id.btnExportHtml, "text/html", listOf("<td>a &lt;b&gt; &amp; c</td>", "<td>hello world</td><td>你好世界</td>")),
            Triple(R.id.btnExportTxt, "text/plain", listOf("hello world\n你好世界", "a <b> & c\n甲\t乙\n丙")),
            Triple(R.id.btnExportAnki, "text/tab-separated-values", listOf("hello world\t你好世界\n", "a <b> & c\t甲 乙 丙\n")),
        )
        for ((button, mime, expected) in cases) {
            a.findViewById<Button>(button).performClick()
            var chooser: Intent? = null
            val end = System.currentTimeMillis() + 60_000
            // The chooser is started asynchronously. The loop alternates idling the main looper
            // with 20 ms sleeps, for up to 60 s, until an intent is queued.
            while (System.currentTimeMillis() < end && chooser == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); chooser = shadowOf(a).nextStartedActivity }
            assertTrue("no chooser: " + ShadowToast.getTextOfLatestToast(), chooser != null)
            // The chooser carries the actual send intent in EXTRA_INTENT, and its type and stream
            // URI are what the receiving app gets.
            val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(mime, send.type)
            val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            assertEquals("com.jalnorix.app.fileprovider", uri.authority)
            // Reading through the content resolver proves the provider URI resolves to the written
            // UTF-8 file.
            val text = app.contentResolver.openInputStream(uri)!!.use { it.readBytes().toString(Charsets.UTF_8) }
            expected.forEach { assertTrue("$mime lacks $it:\n$text", text.contains(it)) }
            // The button is re-enabled before the next format is tried, so clicks never overlap.
            idleUntil { a.findViewById<Button>(button).isEnabled }
        }
    }
}
