/*
 * Wraps one GeckoView session as a browser tab, built as private or not, with JavaScript, tracking
 * protection, a fixed user agent and a mobile viewport. Three delegates, attached in init, receive
 * engine callbacks, copy URL, title, loading, progress and history flags into read-only
 * properties, and then notify the single StateListener. Commands such as loadUrl, reload and
 * setForeground go straight to the session, while back and forward are gated by the flags the
 * delegate keeps. Loads with a non-web scheme are offered to the listener first, and failed loads
 * are replaced by an inline HTML error page.
 */
package com.jalnorix.app.browser

import android.net.Uri
import java.util.Locale
import java.util.UUID
import org.mozilla.geckoview.AllowOrDeny
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoRuntime
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoSessionSettings
import org.mozilla.geckoview.WebRequestError

/**
 * Wraps a GeckoSession (a tab) with simple listener interfaces
 * that the UI layer can observe.
 */
class TabSession(
    val id: String = UUID.randomUUID().toString(),
    private val isPrivate: Boolean = false
) {
    // Current page URL
    var url: String = ""
        private set

    // Current page title
    var title: String = ""
        private set

    // Loading state
    var isLoading: Boolean = false
        private set

    // Load progress 0-100
    var progress: Int = 0
        private set

    /**
     * Set only by the navigation delegate's onCanGoBack, and read by goBack as its guard; no
     * listener is told when it changes.
     */
    var canGoBack: Boolean = false
        private set

    var canGoForward: Boolean = false
        private set

    // The underlying GeckoSession (created once, then open/closed)
    val session: GeckoSession = GeckoSession(
        GeckoSessionSettings.Builder()
            .usePrivateMode(isPrivate)
            .allowJavascript(true)
            .useTrackingProtection(true)
            .build()
            .apply {
                // Present GeckoView as Firefox for Android with a mobile viewport.
                userAgentOverride = OFFICIAL_ANDROID_USER_AGENT
                userAgentMode = GeckoSessionSettings.USER_AGENT_MODE_MOBILE
                viewportMode = GeckoSessionSettings.VIEWPORT_MODE_MOBILE
                suspendMediaWhenInactive = true
            }
    )

    var selectionListener: SelectionListener? = null
    /**
     * Holds one listener at a time, so assigning a new one replaces the old. Every delegate
     * callback skips notification while it is null.
     */
    var stateListener: StateListener? = null

    fun open(runtime: GeckoRuntime) {
        session.open(runtime)
    }

    fun loadUrl(url: String) {
        session.loadUri(url)
    }

    fun goBack() {
        // If the engine has not yet reported back history, the call is silently ignored.
        if (canGoBack) session.goBack()
    }

    fun goForward() {
        if (canGoForward) session.goForward()
    }

    fun reload() {
        session.reload()
    }

    fun stop() {
        session.stop()
    }

    /**
     * Puts the tab in or out of the foreground by setting priority, active state and focus
     * together from the one flag.
     */
    fun setForeground(foreground: Boolean) {
        // 1 = high priority, 0 = default priority
        session.setPriorityHint(
            if (foreground) 1 else 0
        )
        session.setActive(foreground)
        session.setFocused(foreground)
    }

    fun close() {
        session.close()
    }

    interface SelectionListener {
        fun onTextSelected(text: String, screenX: Int, screenY: Int)
    }

    interface StateListener {
        fun onUrlChanged(tab: TabSession)
        fun onTitleChanged(tab: TabSession)
        fun onLoadingChanged(tab: TabSession)
        fun onProgressChanged(tab: TabSession)
        fun onPageLoadComplete(tab: TabSession) {}

        /**
         * Called for a load request with a non-web scheme. Returning true
         * denies the load in the tab.
         */
        fun onExternalNavigation(tab: TabSession, uri: String): Boolean = false
    }

    /**
     * Receives navigation callbacks from the engine and mirrors location and history state into
     * this tab.
     */
    private val navigationDelegate = object : GeckoSession.NavigationDelegate {
        override fun onLoadRequest(
            session: GeckoSession,
            request: GeckoSession.NavigationDelegate.LoadRequest
        ): GeckoResult<AllowOrDeny>? {
            val scheme = runCatching {
                Uri.parse(request.uri).scheme?.lowercase(Locale.ROOT)
            }.getOrNull()

            // Non-web schemes are offered to the listener; if it handles them,
            // the load is denied here.
            return if (scheme != null && scheme !in WEB_SCHEMES) {
                // The `== true` check turns a missing listener into false, so the load goes ahead.
                val handled = stateListener?.onExternalNavigation(
                    this@TabSession,
                    request.uri
                ) == true
                // Returning null lets GeckoView continue the load unchanged.
                if (handled) GeckoResult.deny<AllowOrDeny>() else null
            } else {
                null
            }
        }

        override fun onLocationChange(
            session: GeckoSession,
            url: String?,
            perms: MutableList<GeckoSession.PermissionDelegate.ContentPermission>,
            hasUserGesture: Boolean
        ) {
            // A null URL is stored as the empty string, so `url` is never null.
            this@TabSession.url = url ?: ""
            this@TabSession.stateListener?.onUrlChanged(this@TabSession)
        }

        override fun onCanGoBack(session: GeckoSession, canGoBack: Boolean) {
            this@TabSession.canGoBack = canGoBack
        }

        override fun onCanGoForward(session: GeckoSession, canGoForward: Boolean) {
            this@TabSession.canGoForward = canGoForward
        }

        override fun onLoadError(
            session: GeckoSession,
            uri: String?,
            error: WebRequestError
        ): GeckoResult<String> {
            // The failing URI is HTML-escaped before it goes into the page. "&" is replaced first
            // so the entities added by later replacements are not escaped again. For example,
            // a<b"c becomes a&lt;b&quot;c.
            val html = """
                <!doctype html><html lang="zh-CN"><head><meta charset="utf-8">
                <meta name="viewport" content="width=device-width,initial-scale=1">
                <title>页面无法打开</title><style>
                body{margin:0;background:#f7f7f7;color:#202124;font-family:sans-serif}
                main{max-width:34rem;margin:18vh auto;padding:2rem}
                h1{font-size:1.6rem;margin:.5rem 0}p{line-height:1.6;color:#5f6368;word-break:break-all}
                button{border:0;border-radius:1.5rem;padding:.8rem 1.4rem;background:#1967d2;color:white;font-size:1rem}
                </style></head><body><main><h1>页面无法打开</h1>
                <p>请检查网址或网络连接后重试。</p><p>${uri.orEmpty().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;")}</p>
                <button onclick="location.reload()">重新加载</button></main></body></html>
            """.trimIndent()
            // The whole page is percent-encoded so it can travel as a data URI. GeckoView shows
            // that URI in place of the failed page.
            return GeckoResult.fromValue("data:text/html;charset=utf-8," + Uri.encode(html))
        }
    }

    private val progressDelegate = object : GeckoSession.ProgressDelegate {
        override fun onPageStart(session: GeckoSession, url: String) {
            // The URL is also updated here, but only onLoadingChanged fires; onUrlChanged waits
            // for onLocationChange.
            this@TabSession.isLoading = true
            this@TabSession.url = url
            this@TabSession.stateListener?.onLoadingChanged(this@TabSession)
        }

        override fun onPageStop(session: GeckoSession, success: Boolean) {
            this@TabSession.isLoading = false
            this@TabSession.stateListener?.onLoadingChanged(this@TabSession)
            // onLoadingChanged fires on every stop, failed loads included. onPageLoadComplete
            // follows it only when the load succeeded.
            if (success) this@TabSession.stateListener?.onPageLoadComplete(this@TabSession)
        }

        override fun onProgressChange(session: GeckoSession, progress: Int) {
            // The engine's value is stored as given, with no clamping to the 0–100 range.
            this@TabSession.progress = progress
            this@TabSession.stateListener?.onProgressChanged(this@TabSession)
        }
    }

    private val contentDelegate = object : GeckoSession.ContentDelegate {
        override fun onTitleChange(session: GeckoSession, title: String?) {
            // A null title becomes the empty string, which the tab switcher then replaces with the
            // URL.
            this@TabSession.title = title ?: ""
            this@TabSession.stateListener?.onTitleChanged(this@TabSession)
        }
    }

    /**
     * This block must stay below the three delegate properties, because Kotlin runs initializers
     * in declaration order. Moved above them, it would assign delegates that are still null.
     */
    init {
        session.navigationDelegate = navigationDelegate
        session.progressDelegate = progressDelegate
        session.contentDelegate = contentDelegate
    }

    companion object {
        /**
         * Firefox for Android user agent string used for every tab.
         */
        const val OFFICIAL_ANDROID_USER_AGENT =
            "Mozilla/5.0 (Android 15; Mobile; rv:147.0) Gecko/147.0 " +
                "Firefox/147.0 FxAndroid/147.0 ImtFxAndroid/2.6.8/google"

        /**
         * All entries are lowercase to match the lowercased scheme checked in onLoadRequest.
         */
        private val WEB_SCHEMES = setOf("http", "https", "about", "data", "blob", "file", "moz-extension")
    }
}
