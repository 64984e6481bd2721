/*
 * Exercises HomeActivity as AppStartTest.startApp launches it. It covers the header across tabs,
 * the member label, the update prompt, refusing consent, routes passed as intent extras, the
 * large-icons homepage setting and the Discover preview. Activities that home starts are read
 * through started(), which removes each intent from the shadow's queue, so every route check sees
 * only its own launch. The main looper is idled after clicks and intents so posted work has run
 * before assertions. signOut after each test undoes signInPaid.
 */
package com.jalnorix.app.home

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.jalnorix.app.AppStartTest.Companion.startApp
import com.jalnorix.app.R
import com.jalnorix.app.TestServer
import com.jalnorix.app.idleUntil
import com.jalnorix.app.account.PaywallActivity
import com.jalnorix.app.browser.BrowserActivity
import com.jalnorix.app.compliance.PrivacyConsentManager
import com.jalnorix.app.settings.SettingsActivity
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The home shell from its screens: header, tabs, routes, homepage settings and the Discover tab. */
@RunWith(RobolectricTestRunner::class)
class HomeShellTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One shadow of the main looper, shared by the helpers, whose idle() runs everything posted so
     * far.
     */
    private val main = shadowOf(Looper.getMainLooper())

    // Each Robolectric sandbox has its own TestServer; reading it points the app at this one.
    @Before
    fun pointAtThisServer() {
        TestServer.server
    }

    @After
    fun signOut() = TestServer.signOut()

    /**
     * Clicks the tab's own view, as a user would, then idles so the pager and header have updated.
     */
    private fun HomeActivity.tab(position: Int) {
        findViewById<TabLayout>(R.id.tabLayout).getTabAt(position)!!.view.performClick()
        main.idle()
    }

    /**
     * Removes the next started intent from the queue and gives its class name, or null if nothing
     * has started since the last call.
     */
    private fun HomeActivity.started(): String? = shadowOf(this).nextStartedActivity?.component?.className

    @Test
    fun headerFollowsTheTabsAndTheMemberLevel() {
        val home = startApp()
        val activity = home.get()
        val label = activity.findViewById<TextView>(R.id.tvLoginLabel)
        // Signed out, the label reads Upgrade. After signInPaid the test pauses and resumes the
        // screen before expecting Pro.
        assertEquals("Upgrade", label.text.toString())
        activity.tab(2)
        assertEquals("工具", activity.findViewById<TextView>(R.id.tvHeaderTitle).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.cardDocument).visibility)
        activity.tab(1)
        // The tab at index 1, Discover, hides the whole header bar.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.headerBar).visibility)
        activity.tab(0)
        assertEquals("网页翻译", activity.findViewById<TextView>(R.id.tvHeaderTitle).text.toString())
        activity.findViewById<View>(R.id.btnHeaderSettings).performClick()
        assertEquals(SettingsActivity::class.java.name, activity.started())
        activity.findViewById<View>(R.id.cardLogin).performClick()
        assertEquals(PaywallActivity::class.java.name, activity.started())

        TestServer.signInPaid()
        home.pause().resume()
        assertEquals("Pro", label.text.toString())
    }

    /** The stand-in offers a newer build while this test runs; home offers its download and a skip. */
    @Test
    fun aNewerVersionIsOfferedForDownload() {
        // The version manifest lives in the server's data directory. It is rewritten for this test
        // only and restored in finally, so other tests still see versionCode 1.
        val manifest = TestServer.server.dataDir().resolve("app-version.json").toFile()
        val original = manifest.readText()
        // Raising versionCode from 1 to 2 makes the build count as newer. The version name and
        // notes change so the dialog can be recognized by its message.
        manifest.writeText(original.replace("\"versionCode\": 1", "\"versionCode\": 2").replace("1.0.0", "1.1.0")
            .replace("No newer build on this local stand-in.", "Faster page translation."))
        try {
            val home = startApp().get()
            // Matches only a showing dialog whose message is the new notes, so the consent dialog
            // or any other dialog is not mistaken for it.
            fun update() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing && it.findViewById<TextView>(android.R.id.message)!!.text.toString() == "Faster page translation." }
            idleUntil { update() != null }
            val dialog = update()!!
            assertEquals("发现新版本 1.1.0", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
            assertEquals("跳过此版本", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text.toString())
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            main.idle()
            // Accepting starts an intent whose data is the server's /app/download address.
            assertEquals(TestServer.server.baseUrl() + "/app/download", shadowOf(home).nextStartedActivity.dataString)
        } finally {
            manifest.writeText(original)
        }
    }

    @Test
    fun rejectingTheConsentEndsTheApp() {
        // agree = false declines the consent prompt during startup.
        val home = startApp(agree = false).get()
        assertTrue(home.isFinishing)
        assertFalse(PrivacyConsentManager.hasConsented(app))
    }

    @Test
    fun routesFromTheIntentOpenTheirScreens() {
        val home = startApp()
        val activity = home.get()
        // Sends a new intent with the given extras to the running home, idles, and returns the
        // class it started, or null.
        fun route(vararg extras: Pair<String, String>): String? {
            home.newIntent(Intent(app, HomeActivity::class.java).apply { extras.forEach { putExtra(it.first, it.second) } })
            main.idle()
            return activity.started()
        }
        home.newIntent(Intent(app, HomeActivity::class.java).putExtra("route", "text_translate")
            .putExtra("shared_text", "Hello world").putExtra("target_lang", "ja"))
        val text = shadowOf(activity).nextStartedActivity
        assertEquals(TextTranslateActivity::class.java.name, text.component!!.className)
        assertEquals("Hello world", text.getStringExtra("text"))
        assertEquals("ja", text.getStringExtra("target_lang"))
        // 200,001 characters is one over the 200,000 limit, so nothing starts and a toast states
        // the limit.
        assertNull(route("route" to "text_translate", "shared_text" to "a".repeat(200_001)))
        assertEquals("分享文本过长，最多支持 200,000 个字符", ShadowToast.getTextOfLatestToast())
        assertEquals(SettingsActivity::class.java.name, route("route" to "settings"))
        assertEquals(ScreenTranslateActivity::class.java.name, route("route" to "global_translate"))
        // Image translation is a paid feature: a free user gets the paywall.
        assertEquals(PaywallActivity::class.java.name, route("route" to "image_translate"))
        // The discover route starts no activity; it switches the pager to page 1 instead.
        assertNull(route("route" to "discover"))
        assertEquals(1, activity.findViewById<androidx.viewpager2.widget.ViewPager2>(R.id.viewPager).currentItem)

        // Started with a route, then recreated (e.g. rotated): the route is not opened again.
        val routed = Robolectric.buildActivity(HomeActivity::class.java, Intent(app, HomeActivity::class.java).putExtra("route", "settings")).setup()
        // This first launch is removed from the queue here, so the null after recreate means no
        // second launch was queued.
        assertEquals(SettingsActivity::class.java.name, routed.get().started())
        routed.recreate()
        main.idle()
        assertNull(routed.get().started())
    }

    @Test
    fun largeIconsSettingReshapesTheQuickSiteGrid() {
        val home = startApp()
        val grid = home.get().findViewById<RecyclerView>(R.id.quickAccessGrid)
        val density = app.resources.displayMetrics.density
        // By default the grid has 4 columns, and each icon box is 55 dp times the display density,
        // rounded to pixels.
        assertEquals(4, (grid.layoutManager as GridLayoutManager).spanCount)
        assertEquals(Math.round(55 * density), grid.getChildAt(0).findViewById<View>(R.id.iconContainer).layoutParams.width)

        val settings = Robolectric.buildActivity(HomepageSettingsActivity::class.java).setup().get()
        val switch = settings.findViewById<CompoundButton>(R.id.switchLargeIcons)
        assertTrue(switch.isChecked)
        // Clicking the whole row toggles the switch, not only the switch itself.
        settings.findViewById<View>(R.id.rowLargeIcons).performClick()
        assertFalse(switch.isChecked)
        settings.findViewById<View>(R.id.btnGoBack).performClick()
        assertTrue(settings.isFinishing)

        // Home applies the new setting once it resumes: 5 columns and 48 dp icons.
        home.pause().resume()
        main.idle()
        assertEquals(5, (grid.layoutManager as GridLayoutManager).spanCount)
        assertEquals(Math.round(48 * density), grid.getChildAt(0).findViewById<View>(R.id.iconContainer).layoutParams.width)
    }

    @Test
    fun discoverPreviewsTheChosenSiteAndOpensItInTheBrowser() {
        val home = startApp().get()
        home.tab(1)
        val discover = home.supportFragmentManager.fragments.filterIsInstance<DiscoverFragment>().single().requireView()
        val channels = discover.findViewById<TabLayout>(R.id.categoryTabs)
        assertEquals(listOf("Social", "Articles", "Videos"), (0 until channels.tabCount).map { channels.getTabAt(it)!!.text.toString() })
        val session = discover.findViewById<GeckoView>(R.id.previewGeckoView).session
        val started = mutableListOf<String>()
        var stopped = 0
        // Replacing the preview session's progress delegate records each started URL and counts
        // the stops, which loaded() compares.
        session.progressDelegate = object : GeckoSession.ProgressDelegate {
            override fun onPageStart(session: GeckoSession, url: String) { started += url }
            override fun onPageStop(session: GeckoSession, success: Boolean) { stopped++ }
        }
        // Waits up to 20 s until every started page has stopped, so the next click does not
        // overlap a load still in progress.
        fun loaded() {
            val deadline = System.currentTimeMillis() + 20_000
            main.idle()
            while (stopped < started.size && System.currentTimeMillis() < deadline) { main.idle(); Thread.sleep(50) }
        }
        // Choosing the second channel fills its site row and starts the preview of its first site.
        channels.getTabAt(1)!!.view.performClick()
        main.idle()
        val sites = discover.findViewById<RecyclerView>(R.id.siteIconsRow)
        assertEquals(
            listOf("精选", "维基百科", "AO3", "漫画"),
            (0 until sites.childCount).map { sites.getChildAt(it).findViewById<TextView>(R.id.tvLabel).text.toString() },
        )
        loaded()
        sites.getChildAt(1).findViewById<View>(R.id.cardItem).performClick()
        loaded()
        // Exactly two loads are recorded: the channel's first site and then the clicked second
        // site.
        assertEquals(listOf("https://immersivetranslate.com/featured/", "https://en.wikipedia.org"), started)

        // A tap on the gesture layer over the preview opens the previewed address in
        // BrowserActivity and does not load anything inside the preview.
        discover.findViewById<View>(R.id.previewGestureLayer).performClick()
        val browser = shadowOf(home).nextStartedActivity
        assertEquals(BrowserActivity::class.java.name, browser.component!!.className)
        assertEquals("https://en.wikipedia.org", browser.getStringExtra("url"))
    }
}
