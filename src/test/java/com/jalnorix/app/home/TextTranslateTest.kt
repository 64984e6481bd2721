/*
 * Covers the text translation and engine comparison screens. open() builds TextTranslateActivity
 * with optional shared text and drains the main looper. pickService() toggles an engine in the
 * service picker dialog, and cards() reads each result card as a name and translation pair. Every
 * wait goes through until(). After each test, history rows are cleared, the account's plan is
 * reset and the session is logged out, so history counts and plan checks start fresh.
 */
package com.jalnorix.app.home

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.jalnorix.app.R
import com.jalnorix.app.TestServer
import com.jalnorix.app.account.AccountManager
import com.jalnorix.app.account.LoginActivity
import com.jalnorix.app.account.UsageTracker
import com.jalnorix.app.data.AppDatabase
import com.jalnorix.app.settings.TranslationServicesActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Text translation and engine comparison from their screens, translated by the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class TextTranslateTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Main looper shadow, idled by every wait and after clicks.
     */
    private val main = shadowOf(Looper.getMainLooper())
    private val server = TestServer.server

    // Each Robolectric sandbox has its own TestServer; reading it points the app at this one.
    @Before
    fun pointAtThisServer() {
        TestServer.server
    }

    @After
    fun cleanUp() {
        // runBlocking because the DAO calls suspend; clearing the rows keeps the next test's
        // single-row checks valid.
        runBlocking { AppDatabase.get(app).translationDao().clearHistory() }
        server.setPlan("alice@example.com", null)
        AccountManager.logout()
    }

    /**
     * Idles before each check, so work posted by the last click can finish even on the first
     * round; fails after 20 seconds.
     */
    private fun until(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            main.idle()
            if (done()) return
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    /**
     * The extra "text" carries shared text; the looper is drained after setup so a translation
     * started on opening gets going.
     */
    private fun open(text: String? = null) = Robolectric.buildActivity(
        TextTranslateActivity::class.java, Intent(app, TextTranslateActivity::class.java).apply { text?.let { putExtra("text", it) } },
    ).setup().get().also { main.idle() }

    /** Each result card as engine name to translation. */
    private fun TextTranslateActivity.cards(): List<Pair<String, String>> {
        val results = findViewById<ViewGroup>(R.id.translationResults)
        // Children are read in view order, so the list's order is the order of the cards on
        // screen.
        return (0 until results.childCount).map { results.getChildAt(it) }.map {
            it.findViewById<TextView>(R.id.tvEngineName).text.toString() to it.findViewById<TextView>(R.id.tvTranslation).text.toString()
        }
    }

    /** Taps the service named [label] in the service picker the card opens. */
    private fun TextTranslateActivity.pickService(label: String) {
        findViewById<View>(R.id.cardTranslateService).performClick()
        // The cast fails if the newest dialog is not the service picker.
        val picker = ShadowDialog.getLatestDialog() as TextServicePickerDialog
        main.idle()
        // Searches both the free and advanced groups; single() fails unless exactly one item has
        // the label as its content description.
        listOf(R.id.freeServices, R.id.advancedServices).map { picker.findViewById<ViewGroup>(it)!! }
            .flatMap { group -> (0 until group.childCount).map { group.getChildAt(it) } }
            .single { it.contentDescription == label }.performClick()
        // The dialog is closed after the tap and the looper is idled, so the screen reflects the
        // choice.
        picker.findViewById<View>(R.id.btnClose)!!.performClick()
        main.idle()
    }

    @Test
    fun typedTextIsTranslatedByEachChosenServiceAndKeptInHistory() {
        val screen = open()
        // The default is one Google card with no text yet.
        assertEquals(listOf("Google Translate" to ""), screen.cards())
        screen.pickService("Microsoft Translator")
        screen.findViewById<TextView>(R.id.etInput).text = "Hello world"
        screen.findViewById<View>(R.id.btnTranslate).performClick()
        until("both cards") { screen.cards().all { it.second.isNotEmpty() } }
        // Cards keep the order in which services were chosen, with the default first.
        assertEquals(listOf("Google Translate" to "你好世界", "微软翻译" to "你好世界"), screen.cards())

        // History: the row is listed, reused (translated again) and deleted.
        val dao = AppDatabase.get(app).translationDao()
        // History is written after the translation finishes, so it is polled through the DAO: page
        // size 10 from offset 0.
        until("the history row") { runBlocking { dao.getHistoryPage(10, 0) }.size == 1 }
        // The input is cleared first, so reusing a history row visibly fills it back in.
        screen.findViewById<View>(R.id.etInput).let { (it as TextView).text = "" }
        screen.findViewById<View>(R.id.llHistory).performClick()
        until("the history dialog") { ShadowDialog.getLatestDialog() is TranslationHistoryDialog }
        val history = ShadowDialog.getLatestDialog() as TranslationHistoryDialog
        val list = history.findViewById<RecyclerView>(R.id.historyList)!!
        // childCount counts laid-out rows, which appear only after layout has run on the looper.
        until("the history list") { list.childCount == 1 }
        assertEquals("Hello world", list.getChildAt(0).findViewById<TextView>(R.id.historyContent).text.toString())
        list.getChildAt(0).findViewById<View>(R.id.removeHistory).performClick()
        // Both the adapter and the table must be empty before the empty-history view is checked.
        until("the deletion") { list.adapter!!.itemCount == 0 && runBlocking { dao.getHistoryPage(10, 0) }.isEmpty() }
        assertEquals(View.VISIBLE, history.findViewById<View>(R.id.emptyHistory)!!.visibility)
        history.dismiss()
        // A row inserted straight into the table must appear when the dialog reopens, so the
        // dialog reads the table on opening.
        runBlocking { dao.insertHistory(com.jalnorix.app.data.TranslationHistory(sourceText = "Good morning", translatedText = "好早上")) }
        screen.findViewById<View>(R.id.llHistory).performClick()
        // Waits for a new dialog instance rather than the dismissed one.
        until("the history dialog") { ShadowDialog.getLatestDialog() != history }
        val again = (ShadowDialog.getLatestDialog() as TranslationHistoryDialog).findViewById<RecyclerView>(R.id.historyList)!!
        until("the history list") { again.childCount == 1 }
        // Clicking a row puts its source text in the input and translates it with every chosen
        // service.
        again.getChildAt(0).performClick()
        until("the reused text") { screen.cards().all { it.second == "好早上" } }
        assertEquals("Good morning", screen.findViewById<TextView>(R.id.etInput).text.toString())
    }

    @Test
    fun emptyInputIsRefusedAndUnconfiguredServicesOpenTheirSetup() {
        val screen = open()
        screen.findViewById<View>(R.id.btnTranslate).performClick()
        // Empty input gives a toast on tap, while whitespace-only input disables the button
        // instead.
        assertEquals("请输入要翻译的文本", ShadowToast.getTextOfLatestToast())
        screen.findViewById<TextView>(R.id.etInput).text = "   "
        assertFalse(screen.findViewById<View>(R.id.btnTranslate).isEnabled)

        // An unconfigured paid service opens its settings screen; the free service opens the login
        // screen here.
        screen.pickService("DeepL Pro")
        assertEquals(TranslationServicesActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        screen.pickService("Free Translation Service")
        assertEquals(LoginActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        // Neither pick adds a card.
        assertEquals(listOf("Google Translate" to ""), screen.cards())
    }

    @Test
    fun sharedTextIsTranslatedOnOpening() {
        val screen = open("Thank you")
        until("the card") { screen.cards().single().second.isNotEmpty() }
        assertEquals("谢谢你", screen.cards().single().second)
    }

    @Test
    fun compareNeedsPremiumThenListsTheEnginesByLatency() {
        // Each call builds a new compare screen with fixed text and taps compare once.
        fun compare() = Robolectric.buildActivity(
            CompareTranslateActivity::class.java, Intent(app, CompareTranslateActivity::class.java).putExtra("text", "Hello world"),
        ).setup().get().also {
            it.findViewById<View>(R.id.btnCompare).performClick()
            main.idle()
        }
        // Signed in, but without premium.
        TestServer.signIn()
        val refused = compare()
        val upgrade = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(upgrade.isShowing)
        // Nothing is listed when the compare is refused.
        assertEquals(0, refused.findViewById<RecyclerView>(R.id.rvResults).adapter!!.itemCount)
        upgrade.dismiss()

        server.setPlan("alice@example.com", "premium")
        // Signs in again after the plan change, so the session carries the premium plan.
        TestServer.signIn()
        val screen = compare()
        val rows = screen.findViewById<RecyclerView>(R.id.rvResults)
        until("the results") { screen.findViewById<View>(R.id.progressCompare).visibility == View.GONE }
        // Every row, as the list binds it when scrolled to.
        @Suppress("UNCHECKED_CAST") val adapter = rows.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // createViewHolder with view type 0 and bindViewHolder per position build every row
        // off-screen; the latency text loses its millisecond suffix, and toLong throws if anything
        // else remains.
        val shown = (0 until adapter.itemCount).map { adapter.createViewHolder(rows, 0).also { h -> adapter.bindViewHolder(h, it) }.itemView }.map {
            Triple(it.findViewById<TextView>(R.id.tvEngineName).text.toString(), it.findViewById<TextView>(R.id.tvTranslation).text.toString(),
                it.findViewById<TextView>(R.id.tvLatency).text.toString().removeSuffix(" 毫秒").toLong())
        }
        assertEquals(6, shown.size)
        assertTrue(shown.toString(), shown.all { it.second == "你好世界" })
        // Sorting the latencies leaves them unchanged, so rows are listed from fastest to slowest.
        assertEquals(shown.map { it.third }.sorted(), shown.map { it.third })
        assertEquals(11L * 6, UsageTracker.getDailyUsed(app))
    }
}
