/*
 * Walks the custom-engine screen through adding, editing and deleting an engine that points at
 * TestServer's /v1 endpoint. After each step it checks the database row, EngineCredentialStore and
 * EngineRegistry. The screen is opened from the settings row, so its launch intent is the real
 * one. Existing engines are deleted first, so the list starts empty. Each dialog is filled by
 * fill(), then idleUntil polls until the dialog closes and the list or registry shows the change.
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
import com.jalnorix.app.translate.TranslationPreferences
import com.jalnorix.app.translate.engine.EngineCredentialStore
import com.jalnorix.app.translate.engine.EngineRegistry
import com.jalnorix.app.translate.engine.TranslateRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The custom-engine screen against the stand-in server's OpenAI-compatible endpoint. */
@RunWith(RobolectricTestRunner::class)
class CustomEngineActivityTest {

    /**
     * Fills the newest AlertDialog's four fields and presses OK. It returns that dialog, so the
     * caller can check whether validation kept it open.
     */
    private fun fill(name: String, url: String, key: String, model: String): AlertDialog {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.etName)!!.setText(name)
        dialog.findViewById<EditText>(R.id.etBaseUrl)!!.setText(url)
        dialog.findViewById<EditText>(R.id.etApiKey)!!.setText(key)
        dialog.findViewById<EditText>(R.id.etModel)!!.setText(model)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return dialog
    }

    @Test
    fun addedEngineTranslatesIsEditedAndDeleted() {
        val base = TestServer.server.baseUrl() + "/v1"
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.rowCustomEngine).performClick()
        val a = Robolectric.buildActivity(CustomEngineActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        runBlocking { AppDatabase.get(a).customEngineDao().getAllSync().forEach { AppDatabase.get(a).customEngineDao().delete(it) } }
        val list = a.findViewById<RecyclerView>(R.id.rvEngines)

        a.findViewById<View>(R.id.btnAdd).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // A non-HTTP scheme is refused with a toast and the dialog stays up. The next fill()
        // therefore finds and refills the same dialog.
        var dialog = fill("Local chat", "ftp://127.0.0.1/v1", "sk-local", "stub-model")
        assertEquals("接口地址必须是有效的 HTTP(S) URL", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        fill("Local chat", base, "sk-local", "stub-model")
        // Both the dialog closing and the adapter reaching one row are awaited, since the save
        // completes asynchronously.
        idleUntil { !dialog.isShowing && list.adapter!!.itemCount == 1 }

        // The key went to the credential store, not the row; the engine is offered and translates.
        val row = runBlocking { AppDatabase.get(a).customEngineDao().getAllSync().single() }
        // An empty apiKey column shows the key did not go into the database. It is kept in
        // EngineCredentialStore under the engine id custom_<row id> and the field key.
        assertEquals("", row.apiKey)
        assertEquals("sk-local", EngineCredentialStore.get(a, "custom_${row.id}", "key"))
        // The registry id comes from the row id, so row 3 gives custom_3. That one string ties
        // together the engine, its stored key and the chosen-engine preference.
        val engine = EngineRegistry.available(a).single { it.id == "custom_${row.id}" }
        assertEquals("Local chat", engine.displayName)
        assertEquals("你好世界", runBlocking { engine.translate(TranslateRequest("hello world")) }.getOrThrow().translatedText)

        // Edit with the key left blank: the stored key is kept and the engine still translates.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        // Measuring and laying out the list by hand creates the view holder for position 0 before
        // it is looked up.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        dialog = fill("Local chat 2", base, "", "stub-model")
        // The wait includes the registry's own list, so the renamed engine has reached
        // EngineRegistry before it is translated with.
        idleUntil { !dialog.isShowing && EngineRegistry.customEngines().singleOrNull()?.displayName == "Local chat 2" }
        // The engine is fetched again by id rather than reusing the old instance, so this call
        // runs with the edited configuration.
        assertEquals("书", runBlocking { EngineRegistry.get(a, engine.id).translate(TranslateRequest("book")) }.getOrThrow().translatedText)

        // Deleting the chosen engine puts the choice back to Google and drops its key.
        TranslationPreferences.setEngineId(a, engine.id)
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        // The delete button inside the row only asks for confirmation. Deletion happens on the
        // positive button of the dialog it opens.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btnDelete).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { list.adapter!!.itemCount == 0 && EngineRegistry.customEngines().isEmpty() }
        assertEquals("google", TranslationPreferences.getEngineId(a))
        // After deletion, get returns an empty string for this engine's key.
        assertEquals("", EngineCredentialStore.get(a, engine.id, "key"))
    }
}
