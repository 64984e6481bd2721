/*
 * An invisible trampoline activity that turns shortcuts, share intents and deep links into a
 * launch of the right screen, then finishes itself. routeIntent checks these in order: a text
 * share, a missing URI, the external https host with its path table, and then the app's own scheme
 * with its host table. Any case it does not recognise opens HomeActivity. Most features go to
 * HomeActivity with a "route" extra, so HomeActivity must read that extra for the target tab or
 * tool to show.
 */
package com.jalnorix.app.router

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.jalnorix.app.account.LoginActivity
import com.jalnorix.app.account.PaywallActivity
import com.jalnorix.app.account.SubscriptionActivity
import com.jalnorix.app.account.UsageActivity
import com.jalnorix.app.browser.BrowserActivity
import com.jalnorix.app.browser.FavoritesActivity
import com.jalnorix.app.home.HomeActivity
import com.jalnorix.app.home.SubtitleTranslateActivity
import com.jalnorix.app.settings.SettingsActivity
import java.util.Locale

class ShortcutEntranceActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        routeIntent(intent)
        finish()  // zero UI, immediately finish
    }

    /**
     * When an existing instance gets a new intent, the same routing runs and the activity finishes
     * again, so it never stays on screen.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        routeIntent(intent)
        finish()
    }

    private fun routeIntent(intent: Intent?) {
        if (intent == null) {
            startActivity(Intent(this, HomeActivity::class.java))
            return
        }

        // Only plain-text shares are routed here. A missing EXTRA_TEXT becomes an empty string, so
        // HomeActivity always receives a non-null shared_text.
        if (intent.action == Intent.ACTION_SEND && intent.type == "text/plain") {
            val text = intent.getStringExtra(Intent.EXTRA_TEXT)
            startActivity(Intent(this, HomeActivity::class.java)
                .putExtra("route", "text_translate")
                .putExtra("shared_text", text ?: ""))
            return
        }

        // A view intent without data, such as a bare launcher start, falls back to the home
        // screen.
        val uri = intent.data ?: run {
            startActivity(Intent(this, HomeActivity::class.java))
            return
        }
        if (uri.scheme == "https" && uri.host == "immersivetranslate.com") {
            // Intercept web scheme and map to internal app features
            if (uri.path?.startsWith("/translate") == true) {
                // Missing query parameters become empty strings, so the extras are never null.
                val text = uri.getQueryParameter("text") ?: ""
                val targetLang = uri.getQueryParameter("to") ?: ""
                startActivity(Intent(this, HomeActivity::class.java)
                    .putExtra("route", "text_translate")
                    .putExtra("shared_text", text)
                    .putExtra("target_lang", targetLang))
            } else if (uri.path == "/settings") {
                startActivity(Intent(this, SettingsActivity::class.java))
            } else if (uri.path == "/pdf") {
                launchDocTranslate()
            } else if (uri.path == "/subtitle") {
                startActivity(Intent(this, SubtitleTranslateActivity::class.java))
            } else if (uri.path == "/login") {
                startActivity(Intent(this, LoginActivity::class.java))
            } else if (uri.path == "/subscribe") {
                startActivity(Intent(this, SubscriptionActivity::class.java))
            } else if (uri.path == "/usage") {
                startActivity(Intent(this, UsageActivity::class.java))
            } else if (uri.path == "/paywall") {
                startActivity(Intent(this, PaywallActivity::class.java))
            } else {
                startActivity(Intent(this, HomeActivity::class.java))
            }
            return
        }

        if (!uri.scheme.equals("jalnorix", ignoreCase = true)) {
            startActivity(Intent(this, HomeActivity::class.java))
            return
        }

        // The host is lowercased with Locale.ROOT, so "SCREENTS" still maps to screen translation.
        // Several hosts share a destination: "webts" and "featured" both open the home route.
        when (uri.host?.lowercase(Locale.ROOT)) {
            "screents" -> launchGlobalTranslate()
            "textts" -> launchTextTranslate()
            "docts" -> launchDocTranslate()
            "photots" -> launchImageTranslate()
            "webts" -> launchHomeRoute("home")
            "browser" -> launchBrowser(uri.getQueryParameter("url"))
            "favorite" -> launchFavorites()
            "settings" -> launchSettings()
            "featured" -> launchHomeRoute("home")
            "comics" -> launchHomeRoute("discover")
            "clipboard" -> launchClipboardService()
            "vip" -> startActivity(Intent(this, PaywallActivity::class.java))
            "login" -> startActivity(Intent(this, LoginActivity::class.java))
            else -> startActivity(Intent(this, HomeActivity::class.java))
        }
    }

    private fun launchGlobalTranslate() {
        startActivity(Intent(this, HomeActivity::class.java)
            .putExtra("route", "global_translate"))
    }

    private fun launchTextTranslate() {
        startActivity(Intent(this, HomeActivity::class.java)
            .putExtra("route", "text_translate"))
    }


    private fun launchDocTranslate() {
        // 在浏览器中打开文档翻译
        launchBrowser(DOCUMENT_TRANSLATE_URL)
    }

    private fun launchImageTranslate() {
        startActivity(Intent(this, HomeActivity::class.java)
            .putExtra("route", "image_translate"))
    }

    private fun launchFavorites() {
        startActivity(Intent(this, FavoritesActivity::class.java))
    }

    private fun launchHomeRoute(route: String) {
        startActivity(Intent(this, HomeActivity::class.java).putExtra("route", route))
    }

    /**
     * If the URL is null or not a web URI, BrowserActivity still opens, just without data.
     */
    private fun launchBrowser(url: String?) {
        val browser = Intent(this, BrowserActivity::class.java)
        url?.let { Uri.parse(it) }
            ?.takeIf { isWebUri(it) }
            ?.let { browser.data = it }
        startActivity(browser)
    }

    private fun isWebUri(uri: Uri): Boolean {
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        return (scheme == "http" || scheme == "https") && !uri.host.isNullOrBlank()
    }

    private fun launchSettings() {
        // Settings opens as a tab in HomeActivity
        startActivity(Intent(this, HomeActivity::class.java).putExtra("route", "settings"))
    }

    /**
     * The "clipboard" host lands on SettingsActivity instead of a HomeActivity route.
     */
    private fun launchClipboardService() {
        startActivity(Intent(this, SettingsActivity::class.java))
    }

    /**
     * DOCUMENT_TRANSLATE_URL is the fixed page that both the "/pdf" path and the "docts" host open
     * in BrowserActivity.
     */
    private companion object {
        @Deprecated("Opens document translation in the browser")
        const val DOCUMENT_TRANSLATE_URL = "https://app.immersivetranslate.com/file/"
    }

}
