/*
 * Drives two screens under Robolectric: the home screen's document card and the translation
 * services list. On the card, the test picks a file through the system picker, the app reads it
 * through a content provider and hands its text to text translation. PickedFiles plays the
 * picker's provider, serving files that the test writes into the cache directory. Each test
 * clicks, then idles the main looper so posted work, dialogs and row refreshes settle. Only then
 * does it assert on started intents, toasts, preferences and the engine registry.
 */
package com.jalnorix.app.home

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.jalnorix.app.AppStartTest.Companion.startApp
import com.jalnorix.app.R
import com.jalnorix.app.settings.TranslationServicesActivity
import com.jalnorix.app.translate.TranslationPreferences
import com.jalnorix.app.translate.engine.EngineRegistry
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Tools' document import and the translation services screen. */
@RunWith(RobolectricTestRunner::class)
class ToolsAndServicesTest {
    /**
     * PickedFiles resolves URIs against its context's cacheDir, and the test writes into
     * app.cacheDir, so a file written here is the one the provider serves.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * idle() runs everything already posted to the main looper, which Robolectric otherwise leaves
     * queued.
     */
    private val main = shadowOf(Looper.getMainLooper())

    /** The system file picker's side: serves the test's files with their name and size. */
    class PickedFiles : ContentProvider() {
        private fun file(uri: Uri) = File(context!!.cacheDir, uri.lastPathSegment!!)
        override fun onCreate() = true
        // Projection, selection and sort order are ignored: every query returns one row holding
        // the file's display name and its byte length.
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(file(uri).name, file(uri).length())) }
        // The file is opened read-only whatever mode the caller asks for.
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun documentCardImportsTextFilesIntoTextTranslation() {
        Robolectric.setupContentProvider(PickedFiles::class.java, "picked")
        val home = startApp().get()
        // The document card is on the tab at index 2; clicking that tab's view switches to it, and
        // the idle lets the switch finish.
        home.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tabLayout).getTabAt(2)!!.view.performClick()
        main.idle()
        // pick writes the file, long-clicks the card and checks that an ACTION_OPEN_DOCUMENT
        // request went out. It then returns the file's URI as a successful picker result and polls
        // for up to 10 s. It returns the next started activity if the import succeeded, or null on
        // the first toast or on timeout.
        fun pick(name: String, text: String): Intent? {
            File(app.cacheDir, name).writeText(text)
            home.findViewById<View>(R.id.cardDocument).performLongClick()
            val request = shadowOf(home).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(home).nextStartedActivity.action)
            // receiveResult replays the picker's answer for that request; the result Intent's data
            // is the URI that the app reads.
            shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://picked/$name")))
            // The import may finish off the main thread, so the loop alternates idling the looper
            // with short sleeps instead of idling once.
            val deadline = System.currentTimeMillis() + 10_000
            while (System.currentTimeMillis() < deadline) {
                main.idle()
                shadowOf(home).nextStartedActivity?.let { return it }
                // This counts every toast shown so far in the test; the first pick shows none, so
                // a toast here comes from the oversized file.
                if (ShadowToast.shownToastCount() > 0) return null
                Thread.sleep(50)
            }
            return null
        }
        val opened = pick("notes.txt", "Hello world\nGood morning\n")!!
        assertEquals(TextTranslateActivity::class.java.name, opened.component!!.className)
        assertEquals("Hello world\nGood morning\n", opened.getStringExtra("text"))

        // 200,001 characters is one more than the limit named in the toast, so the importer
        // refuses the file and starts nothing.
        assertNull(pick("big.txt", "a".repeat(200_001)))
        assertEquals("文档内容过大，最多支持约 200,000 个字符", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun servicesCanBeSwitchedOffAndDeepLGetsItsKey() {
        // setup() runs create, start and resume, so the service rows exist before the lookup.
        val screen = Robolectric.buildActivity(TranslationServicesActivity::class.java).setup().get()
        val list = screen.findViewById<ViewGroup>(R.id.servicesContainer)
        // row finds the only row whose first child's text starts with the service name followed by
        // a newline; the status is on the second line. single() fails if zero rows or more than
        // one row match.
        fun row(name: String) = (0 until list.childCount).map { list.getChildAt(it) as ViewGroup }
            .single { (it.getChildAt(0) as TextView).text.startsWith(name + "\n") }
        // There is one row per Engine entry.
        assertEquals(TranslationPreferences.Engine.entries.size, list.childCount)
        assertEquals("微软翻译\n可用", (row("微软翻译").getChildAt(0) as TextView).text.toString())

        (row("微软翻译").getChildAt(1) as CompoundButton).performClick()
        assertFalse("microsoft" in TranslationPreferences.getEnabledServiceIds(app)!!)
        assertFalse(EngineRegistry.available(app).any { it.id == "microsoft" })

        assertEquals("DeepL\n未配置", (row("DeepL").getChildAt(0) as TextView).text.toString())
        // Clicking the row itself, not its switch, opens the key dialog.
        row("DeepL").performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        (dialog.findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.let { findEdit(it) }).setText("deepl-test-key")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The idle lets the positive button's handler and the row refresh run before the checks.
        main.idle()
        assertTrue(EngineRegistry.isConfigured(app, TranslationPreferences.Engine.DEEPL))
        assertEquals("DeepL\n可用", (row("DeepL").getChildAt(0) as TextView).text.toString())
    }

    /**
     * findEdit searches depth-first and returns the first EditText among the children or inside
     * nested groups; firstNotNullOf throws if there is none.
     */
    private fun findEdit(group: ViewGroup): EditText = (0 until group.childCount).map { group.getChildAt(it) }
        .firstNotNullOf { it as? EditText ?: (it as? ViewGroup)?.let(::findEdit) }
}
