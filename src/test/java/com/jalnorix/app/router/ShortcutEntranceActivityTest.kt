/*
 * Checks that each way into the app reaches its screen through ShortcutEntranceActivity: dynamic
 * shortcuts, a plain-text share, https links and custom-scheme links. route builds the router with
 * an intent and requires that it is finishing after create. It then flattens the started activity
 * into one space-separated string: class simple name, route, shared text, target language and data
 * URI. link first asks the package manager whether the manifest's filters accept the browsable
 * VIEW intent, and only then routes it. A link that the manifest does not declare therefore fails
 * even if the router could handle it.
 */
package com.jalnorix.app.router

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import androidx.core.content.pm.ShortcutManagerCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShortcutEntranceActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This component is used both to match resolver results and to target intents at the router
     * explicitly.
     */
    private val router = ComponentName(app, ShortcutEntranceActivity::class.java)

    /** The screen the router opens for [intent]: its class, route, shared text, target language and link. */
    private fun route(intent: Intent): String {
        // Only create() runs; the isFinishing check requires the router to have finished by then.
        val activity = Robolectric.buildActivity(ShortcutEntranceActivity::class.java, intent).create().get()
        assertTrue(activity.isFinishing)
        val opened = shadowOf(activity).nextStartedActivity
        // listOfNotNull drops absent parts, so "SettingsActivity" alone means no route, text,
        // language or data. A text share yields "HomeActivity text_translate Good night".
        return listOfNotNull(opened.component!!.className.substringAfterLast('.'), opened.getStringExtra("route"),
            opened.getStringExtra("shared_text"), opened.getStringExtra("target_lang"), opened.dataString).joinToString(" ")
    }

    /** A link from another app: the system hands it to the router only if the manifest's filters take it. */
    private fun link(uri: String): String {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE)
        // The uri is passed as the failure message, so the rejected link shows in the report.
        assertTrue(uri, app.packageManager.queryIntentActivities(intent, 0).any { it.activityInfo.name == router.className })
        // After the filter check, the component is set explicitly so Robolectric builds exactly
        // the router.
        return route(intent.setComponent(router))
    }

    @Test
    fun shortcutsSharedTextAndLinksReachTheirScreens() {
        // Every dynamic shortcut is routed by its own intent and compared as an id map, so an
        // extra or missing shortcut also fails.
        assertEquals(mapOf(
            "screen_translate" to "HomeActivity global_translate",
            "text_translate" to "HomeActivity text_translate",
            "photo_translate" to "HomeActivity image_translate",
            "clipboard_translate" to "SettingsActivity",
            "favorites" to "FavoritesActivity",
        ), ShortcutManagerCompat.getDynamicShortcuts(app).associate { it.id to route(it.intent) })

        assertEquals("HomeActivity text_translate Good night", route(Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Good night").setComponent(router)))

        // The https host comes from the router's own intent filter, so these links follow the
        // manifest.
        val host = shadowOf(app.packageManager).getIntentFiltersForActivity(router)
            .first { it.hasDataScheme("https") }.getDataAuthority(0).host
        // Document links open BrowserActivity on the "app." subdomain of that host at /file/.
        val documents = "https://app.$host/file/"
        // The text and to query parameters arrive as shared_text and target_lang, with %20 decoded
        // to a space.
        assertEquals(mapOf(
            "/translate?text=Good%20night&to=ja" to "HomeActivity text_translate Good night ja",
            "/settings" to "SettingsActivity",
            "/pdf" to "BrowserActivity $documents",
            "/subtitle" to "SubtitleTranslateActivity",
            "/login" to "LoginActivity",
            "/subscribe" to "SubscriptionActivity",
            "/usage" to "UsageActivity",
            "/paywall" to "PaywallActivity",
        ), listOf("/translate?text=Good%20night&to=ja", "/settings", "/pdf", "/subtitle", "/login", "/subscribe", "/usage", "/paywall")
            .associateWith { link("https://$host$it") })

        // Custom-scheme hosts; browser?url= passes its decoded url as the data, and an unknown
        // host such as "elsewhere" lands on HomeActivity with no route.
        val links = mapOf(
            "screents" to "HomeActivity global_translate",
            "TextTS" to "HomeActivity text_translate",
            "docts" to "BrowserActivity $documents",
            "photots" to "HomeActivity image_translate",
            "webts" to "HomeActivity home",
            "browser?url=https%3A%2F%2Fexample.org%2Fnews" to "BrowserActivity https://example.org/news",
            "favorite" to "FavoritesActivity",
            "settings" to "HomeActivity settings",
            "featured" to "HomeActivity home",
            "comics" to "HomeActivity discover",
            "clipboard" to "SettingsActivity",
            "vip" to "PaywallActivity",
            "login" to "LoginActivity",
            "elsewhere" to "HomeActivity",
        )
        assertEquals(links, links.keys.associateWith { link("jalnorix://$it") })
    }
}
