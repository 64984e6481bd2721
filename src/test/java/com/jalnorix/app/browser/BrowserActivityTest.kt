/*
 * Drives BrowserActivity under Robolectric against HTML pages written into the test server's data
 * directory. The tests cover loading, translating and restoring a page, auto-translate on load,
 * the selection popup, favourites, user translate rules, the tab switcher, extension requests, the
 * options page and the error page. Each test opens screens through open(), which builds the
 * activity with a "url" extra and polls waitFor until TabManager's active tab reports that URL
 * loaded. Progress is read from the text the active tab's session reports and from the latest
 * toast. TabManager and ExtensionManager are singletons, so tests read and drive them directly;
 * page files and controllers are recorded so cleanUp can undo them after every test.
 */
package com.jalnorix.app.browser

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.jalnorix.app.R
import com.jalnorix.app.TestServer
import com.jalnorix.app.engine.ExtensionManager
import com.jalnorix.app.engine.GeckoEngineProvider
import com.jalnorix.app.engine.TranslateRuleEngine
import com.jalnorix.app.home.TranslateRulesActivity
import com.jalnorix.app.home.TranslateStyleActivity
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.GeckoView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The in-app browser on pages the stand-in server serves, translated through the default engine (Google). */
@RunWith(RobolectricTestRunner::class)
class BrowserActivityTest {
    /**
     * Read when the test class is constructed, so the test server is running before any page is
     * written or opened; page() uses its data directory and base URL.
     */
    private val server = TestServer.server
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every file page() writes; cleanUp deletes them so a later test's pages directory starts
     * without them.
     */
    private val placed = mutableListOf<File>()
    /**
     * Every controller open() builds. A test that destroys one itself removes it from this list
     * first, so cleanUp does not destroy it a second time.
     */
    private val opened = mutableListOf<ActivityController<BrowserActivity>>()

    @After
    fun cleanUp() {
        // Pause, stop and destroy follow the activity lifecycle order, so a controller left
        // resumed by a test ends cleanly.
        opened.forEach { it.pause().stop().destroy() }
        placed.forEach { it.delete() }
    }

    /** A page under /pages/ of the stand-in server: an article, an aside and a footer. */
    private fun page(name: String): String {
        // Creates the pages directory if needed and writes the same document under each name, so
        // only the URL differs between tests. The non-empty title is what loaded() waits for.
        File(File(server.dataDir().toFile(), "pages").apply { mkdirs() }, name).also { placed += it }.writeText(
            "<!DOCTYPE html><html><head><title>Morning News</title></head><body>" +
                "<article><h1>Good morning</h1><p>Hello world, thank you.</p></article>" +
                "<aside><p>Good night, my friend.</p></aside><footer><p>Thank you</p></footer></body></html>"
        )
        return server.baseUrl() + "/pages/" + name
    }

    /**
     * Each pass idles the main looper so posted callbacks run, then tests the condition, then
     * sleeps so background loading can progress. After 20 seconds it fails, putting the current
     * page text in the message.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what; the page reads: ${TabManager.activeTab?.session?.getPageText()}" }
            Thread.sleep(20)
        }
    }

    /**
     * False while no tab is active, because the null from let compared with true is false. Also
     * false while the tab still shows another URL, is loading, or has no title yet.
     */
    private fun loaded(url: String) = TabManager.activeTab?.let { it.url == url && !it.isLoading && it.title.isNotEmpty() } == true

    private fun open(url: String): BrowserActivity {
        val intent = Intent(app, BrowserActivity::class.java).putExtra("url", url)
        // The controller is recorded before setup() runs create, start and resume, so cleanUp
        // reaches it as well.
        val activity = Robolectric.buildActivity(BrowserActivity::class.java, intent).also { opened += it }.setup().get()
        waitFor("$url to load") { loaded(url) }
        return activity
    }

    /**
     * The !! relies on a tab being active, which open() has already waited for.
     */
    private fun pageText() = TabManager.activeTab!!.session.getPageText()

    /**
     * Clicks the menu button, finds the item in the popup window that click shows, clicks it, then
     * idles the looper so work the item posts has run before the caller asserts.
     */
    private fun BrowserActivity.tapMenu(item: Int) {
        findViewById<View>(R.id.btnMenu).performClick()
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(item).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Depth-first search: the view itself is checked first, then each child in order. It returns
     * the first match or null. Used where a dialog's EditText is reached without an id.
     */
    private fun <T : View> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
        else -> null
    }

    @Test
    fun opensTranslatesAndRestoresAPage() {
        val activity = open(page("article.html"))
        assertEquals("Morning News", activity.title)
        val original = pageText()
        assertTrue(original, original.contains("Hello world, thank you."))

        activity.findViewById<View>(R.id.btnTranslate).performClick()
        // Waits only until the first translated text appears; the run may still be in progress.
        waitFor("the translated paragraphs") { pageText().contains("你好") }
        val lines = pageText().lines()
        // Bilingual: each translation follows its original; the footer is left out by the built-in rules.
        assertEquals("你好世界, 谢谢你.", lines[lines.indexOf("Hello world, thank you.") + 1])
        assertEquals("好夜晚, 我的朋友.", lines[lines.indexOf("Good night, my friend.") + 1])
        // The footer line being last means no translation line was added after it.
        assertEquals("Thank you", lines.last())

        // The paragraphs are written before the run ends; a tap while it runs would cancel it.
        waitFor("the translation to finish") { ShadowToast.getTextOfLatestToast() == "翻译完成" }
        // A second tap on the same button turns translation off. The wait compares the whole text
        // with what was captured before translating.
        activity.findViewById<View>(R.id.btnTranslate).performClick()
        waitFor("the original page") { pageText() == original }
    }

    @Test
    fun autoTranslatesOnLoadWhenTurnedOnInDisplaySettings() {
        val activity = open(page("first.html"))
        activity.tapMenu(R.id.menuDisplaySettings)
        // The settings sheet is looked up by the tag it was shown under, after tapMenu has idled
        // the looper.
        val sheet = activity.supportFragmentManager.findFragmentByTag("display_settings") as BrowserDisplaySettingsSheet
        sheet.requireView().findViewById<View>(R.id.switchAutoTranslate).performClick()
        sheet.requireView().findViewById<View>(R.id.rowTranslateStyle).performClick()
        // Only the intent is checked; the style screen itself is not built.
        assertEquals(TranslateStyleActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // The next page, typed into the address dialog, is translated as soon as it has loaded.
        val next = page("second.html")
        // Tapping the address bar shows an AlertDialog; its text field is found by type through
        // find().
        activity.findViewById<View>(R.id.addressText).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        find(dialog.window!!.decorView, EditText::class.java)!!.setText(next)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // loaded(next) makes sure the translation belongs to the new page and not to the first
        // one.
        waitFor("the next page translated on load") { loaded(next) && pageText().contains("你好世界") }
    }

    @Test
    fun translatesASelectionInThePopup() {
        open(page("selection.html"))
        // Sends a request as the page script would, with the selected text and its on-screen
        // position. The returned uuid is used to poll for the answer.
        val uuid = ExtensionManager.translateExtension!!.sendRequest(
            "selectionTranslate", JSONObject().put("text", "Good morning").put("x", 10).put("y", 200)
        )
        waitFor("the answer to the page script") { ExtensionManager.translateExtension!!.getResponse(uuid) != null }
        val result = shadowOf(app).latestPopupWindow.contentView.findViewById<TextView>(R.id.tvPopupResult)
        // The popup can be shown before its result is filled in, so the text is polled as well.
        waitFor("the selection's translation") { result.text.isNotEmpty() }
        assertEquals("好早上", result.text.toString())
    }

    @Test
    fun favouriteAddedFromTheMenuIsListedAndOpens() {
        val url = page("favourite.html")
        open(url).tapMenu(R.id.menuFavorite)

        // Built without open(), so cleanUp does not destroy this screen.
        val favourites = Robolectric.buildActivity(FavoritesActivity::class.java).setup().get()
        val list = favourites.findViewById<RecyclerView>(R.id.rvFavorites)
        // Position 0 is expected to be the favourite just added; its title confirms it.
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Morning News", first.findViewById<TextView>(R.id.tvTitle).text.toString())
        // The seeded defaults follow it.
        assertTrue(list.adapter!!.itemCount > 1)
        first.performClick()
        // Tapping a favourite starts a screen with the page's address in the "url" extra.
        assertEquals(url, shadowOf(favourites).nextStartedActivity.getStringExtra("url"))
    }

    @Test
    fun ruleSavedInTranslateRulesReachesThePageConfig() {
        val rules = Robolectric.buildActivity(TranslateRulesActivity::class.java).setup().get()
        rules.findViewById<View>(R.id.fabAdd).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.etRuleName)!!.setText("articles only")
        // The match pattern uses a wildcard prefix, so it matches the page whatever the server's
        // host and port are.
        dialog.findViewById<EditText>(R.id.etMatches)!!.setText("*/pages/rules.html")
        dialog.findViewById<EditText>(R.id.etSelectors)!!.setText("article")
        dialog.findViewById<EditText>(R.id.etExcludeSelectors)!!.setText("h1")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The dialog closing on the positive button shows the rule was accepted and saved.
        assertFalse(dialog.isShowing)

        val activity = open(page("rules.html"))
        activity.findViewById<View>(R.id.btnTranslate).performClick()
        waitFor("the translated article") { pageText().contains("你好") && ShadowToast.getTextOfLatestToast() == "翻译完成" }
        // The config in the last extractParagraphsNative message sent to the page script carries
        // the user rule's selectors.
        val config = ExtensionManager.translateExtension!!.getLastReceived("extractParagraphsNative")!!.getJSONObject("config")
        assertEquals("[\"article\"]", config.getJSONArray("selectors").toString())
        // Only the article is translated, less its heading: the aside keeps no translation line.
        assertFalse(pageText().contains("朋友"))
        // The heading's translation is absent because the rule excludes h1.
        assertFalse(pageText().contains("好早上"))

        // Editing a user rule keeps what the dialog does not show: extra selectors, service and title flag.
        TranslateRuleEngine.saveUserRules(app, JSONArray("""[{"id":"notes","matches":["*/notes/*"],"additionalSelectors":[".note"],"translationService":"google","isTranslateTitle":false}]"""))
        val edit = Robolectric.buildActivity(TranslateRulesActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // Clicking the first row opens the edit dialog for that rule.
        edit.findViewById<RecyclerView>(R.id.rvRules).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).apply {
            findViewById<EditText>(R.id.etSelectors)!!.setText("article")
            getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        // single() also fails if saving the edit added a second rule instead of replacing the
        // first.
        val saved = TranslateRuleEngine.getUserRules().single()
        assertEquals(listOf("article", ".note", "google", false), listOf(saved.selectors.single(), saved.additionalSelectors.single(), saved.translationService, saved.isTranslateTitle))
    }

    @Test
    fun tabChosenInTheTabSwitcherComesBackInTheBrowser() {
        // Closing every tab leaves only the two opened here, so grid position 0 should be the
        // first one.
        TabManager.getAllTabs().forEach { TabManager.closeTab(it.id) }
        open(page("tab-one.html"))
        val firstTab = TabManager.activeTab!!
        val browser = open(page("tab-two.html"))
        browser.tapMenu(R.id.menuTabs)
        val started = shadowOf(browser).nextStartedActivity
        // Stops the second browser as it would be when covered by the switcher.
        opened.last().pause().stop()

        // Built from the very intent the menu started.
        val switcher = Robolectric.buildActivity(TabSwitcherActivity::class.java, started).setup().get()
        switcher.findViewById<RecyclerView>(R.id.tabGrid).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertTrue(switcher.isFinishing)
        // Brings the covered browser back; its GeckoView must now hold the tab picked in the
        // switcher.
        opened.last().restart().resume()
        assertSame(firstTab.session, browser.findViewById<GeckoView>(R.id.geckoView).session)
    }

    @Test
    fun extensionRequestsReachTheScreenInFrontAfterAnotherCloses() {
        open(page("under.html"))
        val under = opened.last().pause().stop()
        // A second browser screen on top (as a favourite opens one), closed again with back.
        open(page("top.html"))
        // Removed from opened before being destroyed, which also leaves the lower screen as the
        // last entry.
        opened.removeAt(opened.size - 1).pause().stop().destroy()
        under.restart().resume()

        // A request with no payload, as the extension sends it.
        val uuid = ExtensionManager.translateExtension!!.sendRequest("translatePage", null)
        waitFor("the page translated on the extension's request") { pageText().contains("你好") }
        assertEquals("started", ExtensionManager.translateExtension!!.getResponse(uuid)!!.getString("status"))
    }

    @Test
    fun extensionOptionsPageOpensInTheBrowser() {
        // The address the settings row hands the browser.
        GeckoEngineProvider.initialize(app)
        val meta = ExtensionManager.translateExtension!!.metaData
        // When the metadata gives no options page, options.html under the extension's base URL is
        // used.
        val options = meta.optionsPageUrl ?: "${meta.baseUrl}options.html"
        assertEquals("Extension page", open(options).title)
        assertEquals(options, TabManager.activeTab!!.url)
    }

    @Test
    fun pageThatFailsToLoadShowsTheErrorPage() {
        // Nothing listens on port 1 of the loopback address, so the load fails.
        val url = "http://127.0.0.1:1/missing"
        val activity = open(url)
        assertEquals("页面无法打开", activity.title)
        assertTrue(pageText().contains(url))
    }
}
