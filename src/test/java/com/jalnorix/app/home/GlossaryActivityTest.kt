/*
 * Opens GlossaryActivity from its settings row, adds an entry through the dialog and checks that
 * the engine with id google applies it, then deletes the entry and checks the plain result
 * returns. The glossary table is emptied first. translate() runs synchronously, so each assertion
 * sees the database state left by the step before it.
 */
package com.jalnorix.app.home

import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.jalnorix.app.R
import com.jalnorix.app.TestServer
import com.jalnorix.app.idleUntil
import com.jalnorix.app.data.AppDatabase
import com.jalnorix.app.settings.SettingsActivity
import com.jalnorix.app.translate.engine.EngineRegistry
import com.jalnorix.app.translate.engine.TranslateRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The glossary screen: an entry for the current target language changes what the engines give back. */
@RunWith(RobolectricTestRunner::class)
class GlossaryActivityTest {

    @Test
    fun entryChangesTheTranslationUntilDeleted() {
        // The glossary is a paid feature: the user is made paid on the stand-in server, then signs in.
        TestServer.signInPaid()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.rowGlossary).performClick()
        val opened = shadowOf(settings).nextStartedActivity
        // The server's paid flag is cleared once the screen has been opened. The add, translate
        // and delete steps below still succeed after that change.
        TestServer.server.setPaid("alice@example.com", false)
        assertEquals(GlossaryActivity::class.java.name, opened.component?.className)
        val a = Robolectric.buildActivity(GlossaryActivity::class.java, opened).setup().get()
        runBlocking { AppDatabase.get(a).glossaryDao().deleteAll() }
        val google = EngineRegistry.get(a, "google")
        // Local helper giving the text the engine returns for hello world, so each step compares
        // the same input.
        fun translate() = runBlocking { google.translate(TranslateRequest("hello world")) }.getOrThrow().translatedText
        assertEquals("你好世界", translate())

        a.findViewById<View>(R.id.btnAdd).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The source is typed with spaces around it and still matches hello in the text. The saved
        // row takes the current target language, zh-CN.
        dialog.findViewById<EditText>(R.id.etSource)!!.setText(" hello ")
        dialog.findViewById<EditText>(R.id.etTarget)!!.setText("您好")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val list = a.findViewById<RecyclerView>(R.id.rvGlossary)
        idleUntil { !dialog.isShowing && list.adapter!!.itemCount == 1 }
        assertEquals("zh-CN", runBlocking { AppDatabase.get(a).glossaryDao().getAllSync() }.single().targetLang)
        // With the entry, the result changes from 你好世界 to 您好 世界: the glossary target followed by
        // the rest, separated by a space.
        assertEquals("您好 世界", translate())

        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        // The row's delete button opens a confirmation, and the positive button of that next
        // dialog removes the entry.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btnDelete).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { list.adapter!!.itemCount == 0 }
        assertEquals("你好世界", translate())
    }
}
