/*
 * Hosts one GeckoView-backed browser screen over tabs held by TabManager, and links its header,
 * footer and menu buttons to navigation, favorites, history, sharing, home-screen shortcuts and
 * page translation. Tab events come back through the TabSession.StateListener callbacks, which act
 * only for the active tab and refresh the address text, progress bar, history and translation
 * state. A message handler on NativeMessagingBridge answers requests from the translation
 * extension, and the native translation preferences are pushed back to it as setConfig messages.
 * The handler is registered again on every resume so the screen in front answers, and onDestroy
 * detaches only the tabs still reporting to this instance.
 */
package com.jalnorix.app.browser

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.activity.addCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.jalnorix.app.R
import com.jalnorix.app.databinding.ActivityBrowserBinding
import com.jalnorix.app.engine.GeckoEngineProvider
import com.jalnorix.app.engine.NativeMessagingBridge
import com.jalnorix.app.engine.WebTranslateController
import org.mozilla.geckoview.GeckoView

/**
 * Receives tab callbacks as the listener that attachTab installs on the active tab.
 */
class BrowserActivity : AppCompatActivity(), TabSession.StateListener {

    /**
     * These are set in onCreate; touching them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: ActivityBrowserBinding
    private lateinit var geckoView: GeckoView
    private lateinit var translateController: WebTranslateController
    private lateinit var selectionPopup: SelectionTranslatePopup

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBrowserBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The engine and the preference and tab stores are prepared before the header, footer and
        // first page are set up, because those steps read them.
        GeckoEngineProvider.initialize(applicationContext)
        translateController = WebTranslateController(applicationContext)
        selectionPopup = SelectionTranslatePopup(this, lifecycleScope)
        geckoView = binding.geckoView

        FavoriteManager.load(this)
        HistoryManager.load(this)

        setupHeader()
        setupFooter()
        setupNativeMessageHandler()
        loadInitialPage(savedInstanceState)

        // Back walks the active tab's history first and closes the screen only when that tab has
        // nothing to go back to.
        onBackPressedDispatcher.addCallback(this) {
            val tab = TabManager.activeTab
            if (tab != null && tab.canGoBack) {
                tab.goBack()
            } else {
                finish()
            }
        }

        // Sync translation preferences to the extension once it has connected.
        GeckoEngineProvider.ensureExtensionsLoaded {
            // The sync waits for both the extensions to load and the bridge to connect, since
            // setConfig messages sent earlier would have no listener.
            NativeMessagingBridge.onceConnected {
                syncExtensionTranslationPreferences()
            }
        }
    }

    // ── Header ──────────────────────────────────────────────────────────

    private fun setupHeader() {
        binding.btnClose.setOnClickListener { finish() }

        binding.btnReload.setOnClickListener {
            TabManager.activeTab?.reload()
        }

        // A tap edits the address and a long press opens history, so one view serves both actions.
        binding.addressText.setOnClickListener { showAddressDialog() }
        binding.addressText.setOnLongClickListener {
            showHistoryDialog()
            true
        }
    }

    // ── Footer ──────────────────────────────────────────────────────────

    private fun setupFooter() {
        binding.btnTranslate.setOnClickListener { triggerTranslation() }
        binding.btnTranslate.setOnLongClickListener {
            showNativeTranslatePanel()
            true
        }

        // Settings gear — open the extension's native translation panel inside WebView
        binding.btnSettings.setOnClickListener {
            openTranslateMenu()
        }
        binding.btnSettings.setOnLongClickListener {
            showNativeTranslatePanel()
            true
        }

        binding.btnMenu.setOnClickListener { showMenu() }
    }

    /**
     * The tag lookup and the show call share the "translate_panel" tag, which keeps a fast double
     * trigger from stacking two sheets.
     */
    private fun showNativeTranslatePanel() {
        // Prevent duplicate fragments
        if (supportFragmentManager.findFragmentByTag("translate_panel") != null) return

        val panel = TranslatePanelSheet()
        panel.controller = translateController
        panel.show(supportFragmentManager, "translate_panel")
    }

    /**
     * Open the extension's translation panel (togglePopupNative) inside the WebView.
     * If the extension cannot be reached or does not confirm, the native panel sheet is shown instead.
     */
    private fun openTranslateMenu() {
        // Three paths can ask for the fallback: a refused send, a reply without ok, and the 450 ms
        // timeout. compareAndSet lets only the first of them open the sheet, and an ok reply sets
        // the flag so the timeout does nothing.
        val fallbackOpened = java.util.concurrent.atomic.AtomicBoolean(false)
        val openPopupSheetFallback: () -> Unit = {
            if (fallbackOpened.compareAndSet(false, true)) {
                runOnUiThread {
                    // Showing a DialogFragment after the state has been saved throws, so the
                    // fallback is dropped when the activity is finishing or stopped.
                    if (!isFinishing && !supportFragmentManager.isStateSaved) {
                        showNativeTranslatePanel()
                    }
                }
            }
        }

        // Try to open the extension panel in WebView.
        val sent = NativeMessagingBridge.sendToExtension("togglePopupNative", org.json.JSONObject().apply {
            put("style", "left: unset; top: unset; right: 10px; bottom: 10px; transform: none;")
            put("isSheet", false)
            put("overlayStyle", "background-color: transparent;")
            put("open", true)
        }) { response ->
            if (!response.optBoolean("ok", false)) {
                openPopupSheetFallback()
            } else {
                // The extension shows its panel, so the native sheet stays closed.
                fallbackOpened.set(true)
            }
        }

        if (!sent) {
            openPopupSheetFallback()
        } else {
            // With no answer after a short delay, close the extension popup and show the native panel.
            binding.root.postDelayed({
                if (!fallbackOpened.get()) {
                    NativeMessagingBridge.sendToExtension("togglePopupNative", org.json.JSONObject().put("open", false))
                    openPopupSheetFallback()
                }
            }, 450)
        }
    }

    private fun setupNativeMessageHandler() {
        // The handler returns a JSONObject reply for each known method and null for an unknown
        // one. Each setter first checks the incoming value against the supported languages,
        // engines or modes, and an unknown value is ignored while the reply still reports ok.
        NativeMessagingBridge.setMessageHandler { msg ->
            // A closed browser screen no longer answers; the next one to resume takes over.
            if (isDestroyed) return@setMessageHandler null
            val store = com.jalnorix.app.translate.TranslationPreferences
            when (msg.optString("method")) {
                "ping" -> org.json.JSONObject().put("status", "ok")

                "selectionTranslate" -> {
                    val data = msg.optJSONObject("data")
                    // A missing data object or text gives an empty string, which shows no popup
                    // while still replying ok. The coordinates fall back to 100 and 200.
                    val text = data?.optString("text") ?: ""
                    val x = data?.optInt("x", 100) ?: 100
                    val y = data?.optInt("y", 200) ?: 200
                    if (text.isNotEmpty()) {
                        runOnUiThread {
                            selectionPopup.show(geckoView, text, x, y)
                        }
                    }
                    org.json.JSONObject().put("status", "ok")
                }

                // Extension display-settings handlers — apply config to the native preferences
                "setTargetLanguage" -> {
                    val data = msg.optJSONObject("data")
                    val langCode = data?.optString("lang") ?: "zh-CN"
                    val lang = store.getSupportedLanguages().find { it.code == langCode }
                    if (lang != null) {
                        store.setTargetLang(this, lang)
                        // The whole config is sent back after a change, so the extension's panel
                        // shows the value that was actually stored.
                        syncExtensionTranslationPreferences()
                    }
                    org.json.JSONObject().put("status", "ok")
                }
                "setEngine" -> {
                    val data = msg.optJSONObject("data")
                    val engineId = data?.optString("engine") ?: ""
                    val engine = com.jalnorix.app.translate.engine.EngineRegistry.available(this)
                        .firstOrNull { it.id == engineId }
                    if (engine != null) {
                        // Unlike language and mode, an engine change sends no setConfig back,
                        // since the synced config has no engine key.
                        store.setEngineId(this, engineId)
                    }
                    org.json.JSONObject().put("status", "ok")
                }
                "setTranslateMode" -> {
                    val data = msg.optJSONObject("data")
                    val modeId = data?.optString("mode") ?: ""
                    val mode = com.jalnorix.app.translate.TranslationPreferences.Mode.entries.find { it.id == modeId }
                    if (mode != null) {
                        store.setMode(this, mode)
                        syncExtensionTranslationPreferences()
                    }
                    org.json.JSONObject().put("status", "ok")
                }
                "getTranslateConfig" -> org.json.JSONObject().put("engine", store.getEngineId(this)).put("targetLanguage", store.getTargetLang(this).code).put("translateMode", store.getMode(this).id)

                // Page actions
                "getWebSiteInfo" -> {
                    val tab = TabManager.activeTab
                    org.json.JSONObject().put("url", tab?.url ?: "").put("title", tab?.title ?: "")
                }

                "translatePage" -> {
                    translateController.translatePage()
                    org.json.JSONObject().put("status", "started")
                }

                "restorePage" -> {
                    translateController.restorePage()
                    org.json.JSONObject().put("status", "ok")
                }

                "getPageTranslationState" -> {
                    org.json.JSONObject().put("state", translateController.state.name.lowercase())
                }

                "updateTranslateState" -> {
                    val data = msg.optJSONObject("data")
                    val translated = data?.optBoolean("pageTranslated") ?: false
                    // The page is restored only when the extension reports that nothing is
                    // translated while the native side is still TRANSLATED. Any other combination
                    // leaves the state alone.
                    if (!translated && translateController.state == WebTranslateController.State.TRANSLATED) {
                        translateController.restorePage()
                    }
                    org.json.JSONObject().put("status", "ok")
                }

                else -> null
            }
        }
    }

    /**
     * Sync native preferences to extension so the panel can display correct state.
     * Sends the full config in order: targetLanguage, sourceLanguage, translationMode, interfaceLanguage
     */
    private fun syncExtensionTranslationPreferences() {
        // mapOf keeps insertion order, so the four setConfig messages go out in the order listed.
        // The interface language reuses the target language code.
        val prefs = com.jalnorix.app.translate.TranslationPreferences
        val targetLang = prefs.getTargetLang(this).code
        val sourceLang = prefs.getSourceLangCode(this)
        // This when has no else branch, so a new Mode entry has to be mapped here before the code
        // compiles.
        val mode = when (prefs.getMode(this)) {
            com.jalnorix.app.translate.TranslationPreferences.Mode.BILINGUAL -> "dual"
            com.jalnorix.app.translate.TranslationPreferences.Mode.TARGET_ONLY -> "translation"
        }
        val configs = mapOf(
            "targetLanguage" to targetLang,
            "sourceLanguage" to sourceLang,
            "translationMode" to mode,
            "interfaceLanguage" to targetLang
        )
        for ((key, value) in configs) {
            NativeMessagingBridge.postRawMessage(org.json.JSONObject().apply {
                put("type", "setConfig")
                put("key", key)
                put("value", value)
            })
        }
    }

    /**
     * On a fresh launch a new tab opens with the intent URL, or the default page when there is
     * none. After a recreation such as a rotation, the existing active tab is kept, so its page
     * does not reload.
     */
    private fun loadInitialPage(savedInstanceState: Bundle?) {
        // Reuse the active tab only when recreated; otherwise open the intent URL or the default page
        val tab = (if (savedInstanceState != null) TabManager.activeTab else null)
            ?: TabManager.createTab(resolveUrl(intent) ?: "https://www.google.com")

        attachTab(tab)
    }

    /**
     * The session is set on the shared GeckoView last, after both listeners point at this screen,
     * so events from the new page reach this instance.
     */
    private fun attachTab(tab: TabSession) {
        tab.stateListener = this
        tab.selectionListener = object : TabSession.SelectionListener {
            override fun onTextSelected(text: String, screenX: Int, screenY: Int) {
                selectionPopup.show(geckoView, text, screenX, screenY)
            }
        }
        geckoView.setSession(tab.session)
    }

    private fun resolveUrl(intent: Intent?): String? {
        // The intent's data URI wins over the "url" extra. Both must pass the web URL policy,
        // otherwise null is returned; the extra may also name a page of the built-in extension
        // (its options page, opened from settings).
        val dataUrl = BrowserUrlPolicy.webUrlOrNull(intent?.data?.toString())
        if (dataUrl != null) return dataUrl

        val extra = intent?.getStringExtra("url")
        // An extra that starts with the extension's base URL skips the web policy, so the
        // extension's own pages can open. With no extension loaded, the base is null and the extra
        // must pass webUrlOrNull.
        val extensionBase = com.jalnorix.app.engine.ExtensionManager.translateExtension?.metaData?.baseUrl
        if (extensionBase != null && extra?.startsWith(extensionBase) == true) return extra
        return BrowserUrlPolicy.webUrlOrNull(extra)
    }

    private fun navigateTo(input: String) {
        // navigationInputOrNull turns typed text into a loadable URL. A null result gets a toast
        // and leaves the tab unchanged.
        val url = BrowserUrlPolicy.navigationInputOrNull(input)
        if (url == null) {
            Toast.makeText(this, "网址或搜索内容无效", Toast.LENGTH_SHORT).show()
            return
        }

        TabManager.activeTab?.loadUrl(url)
    }

    // ── Address Dialog ──────────────────────────────────────────────────

    private fun showAddressDialog() {
        // The field starts with the full URL and the cursor at its end, while the header shows
        // only the host.
        val input = EditText(this).apply {
            setSingleLine(true)
            setText(TabManager.activeTab?.url ?: "")
            setSelection(text.length)
        }
        AlertDialog.Builder(this)
            .setTitle("打开网址")
            .setView(input)
            .setPositiveButton("前往") { _, _ ->
                navigateTo(input.text.toString())
            }
            .setNeutralButton("收藏当前网页") { _, _ ->
                addCurrentPageToFavorites()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun updateAddress(url: String) {
        val host = try { Uri.parse(url).host } catch (_: Throwable) { null }
        binding.addressText.setText(if (!host.isNullOrBlank()) host else url)
    }

    // ── Translation ─────────────────────────────────────────────────────

    private fun triggerTranslation() {
        // The button acts as a toggle: a translated page is restored, a running translation is
        // cancelled, and an idle page starts translating with fresh callbacks.
        when (translateController.state) {
            WebTranslateController.State.TRANSLATED -> {
                translateController.restorePage()
                binding.btnTranslate.setImageResource(R.mipmap.ic_bs_ts_no)
                Toast.makeText(this, "已恢复原文", Toast.LENGTH_SHORT).show()
            }
            WebTranslateController.State.TRANSLATING -> {
                translateController.cancel()
                binding.btnTranslate.setImageResource(R.mipmap.ic_bs_ts_no)
                Toast.makeText(this, "已取消翻译", Toast.LENGTH_SHORT).show()
            }
            WebTranslateController.State.IDLE -> {
                // The callbacks are replaced on each new translation. With done 3 and total 12,
                // the bar is set to 3 * 100 / 12 = 25.
                translateController.setCallbacks(
                    onProgress = { done, total -> binding.progressBar.progress = done * 100 / total },
                    onComplete = { success ->
                        binding.btnTranslate.setImageResource(if (success) R.mipmap.ic_bs_ts_yes else R.mipmap.ic_bs_ts_no)
                        Toast.makeText(this, if (success) "翻译完成" else "翻译失败", Toast.LENGTH_SHORT).show()
                        binding.progressBar.visibility = View.GONE
                    }
                )
                binding.progressBar.visibility = View.VISIBLE
                translateController.translatePage()
            }
        }
    }

    // ── Menu ────────────────────────────────────────────────────────────

    private fun showMenu() {
        val currentTab = TabManager.activeTab
        // Only a URL that passes the web policy can be favorited; otherwise the favorite entry is
        // shown as disabled and its click returns early.
        val menuUrl = BrowserUrlPolicy.webUrlOrNull(currentTab?.url)
        BrowserMenuDialog(this).apply {
            setFavoriteState(menuUrl != null, menuUrl != null && FavoriteManager.isFavorite(menuUrl))
            onShareClick = { shareCurrentPage() }
            onAddToHomeClick = { addCurrentPageToHomeScreen() }
            onFavoriteClick = setOnFavoriteClick@{
                if (menuUrl == null) return@setOnFavoriteClick
                if (FavoriteManager.isFavorite(menuUrl)) {
                    FavoriteManager.remove(this@BrowserActivity, menuUrl)
                    Toast.makeText(this@BrowserActivity, "已取消收藏", Toast.LENGTH_SHORT).show()
                } else {
                    // A blank or missing title is saved as the URL itself, so each favorite has a
                    // label.
                    FavoriteManager.add(this@BrowserActivity, menuUrl, currentTab?.title?.ifBlank { menuUrl } ?: menuUrl)
                    Toast.makeText(this@BrowserActivity, "已收藏", Toast.LENGTH_SHORT).show()
                }
            }
            onDisplaySettingsClick = {
                BrowserDisplaySettingsSheet().show(supportFragmentManager, "display_settings")
            }
            onFeedbackClick = { sendWebFeedback() }
            onTabsClick = { startActivity(Intent(this@BrowserActivity, TabSwitcherActivity::class.java)) }
            show(binding.btnMenu, binding.footerBar)
        }
    }

    private fun addCurrentPageToFavorites() {
        val currentTab = TabManager.activeTab
        val url = BrowserUrlPolicy.webUrlOrNull(currentTab?.url)
        // The page counts only when the tab exists and its URL passes the web policy.
        if (url != null && currentTab != null) {
            FavoriteManager.add(this, currentTab.url, currentTab.title)
            Toast.makeText(this, "已收藏", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, "当前网页无法收藏", Toast.LENGTH_SHORT).show()
        }
    }

    private fun shareCurrentPage() {
        val currentTab = TabManager.activeTab
        val url = BrowserUrlPolicy.webUrlOrNull(currentTab?.url)
        if (url == null) {
            Toast.makeText(this, "当前网页无法分享", Toast.LENGTH_SHORT).show()
            return
        }

        val title = currentTab?.title ?: ""
        // Blank parts are dropped, so a page with no title shares just its URL, without a leading
        // empty line.
        val shareText = listOf(title, url).filter { it.isNotBlank() }.joinToString("\n")
        val share = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, title)
            putExtra(Intent.EXTRA_TEXT, shareText)
        }
        startActivity(Intent.createChooser(share, "Share"))
    }

    private fun addCurrentPageToHomeScreen() {
        val currentTab = TabManager.activeTab
        val url = BrowserUrlPolicy.webUrlOrNull(currentTab?.url)
        if (url == null) {
            Toast.makeText(this, "当前网页无法添加到主屏幕", Toast.LENGTH_SHORT).show()
            return
        }

        // Pinning needs support from the launcher, so this check comes before any shortcut is
        // built.
        val manager = getSystemService(ShortcutManager::class.java)
        if (!manager.isRequestPinShortcutSupported) {
            Toast.makeText(this, "当前桌面不支持固定网页快捷方式", Toast.LENGTH_SHORT).show()
            return
        }

        // The label falls back from the page title to the URL's host and then to "Web page", and
        // is cut to 40 characters.
        val label = currentTab?.title
            ?.takeIf { it.isNotBlank() }
            ?: Uri.parse(url).host?.takeIf { it.isNotBlank() }
            ?: "Web page"
        val shortLabel = label.take(40)
        // The shortcut relaunches this activity with the URL as intent data, which resolveUrl
        // reads first on launch or in onNewIntent.
        val intent = Intent(this, BrowserActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            data = Uri.parse(url)
        }
        // The id comes from the URL's hash as an unsigned number, so pinning the same URL again
        // reuses the id. A hash of -1 gives "web_4294967295".
        val shortcut = ShortcutInfo.Builder(this, "web_${url.hashCode().toUInt()}")
            .setShortLabel(shortLabel)
            .setLongLabel(shortLabel)
            .setIcon(android.graphics.drawable.Icon.createWithResource(this, R.mipmap.ic_launcher))
            .setIntent(intent)
            .build()
        val added = manager.requestPinShortcut(shortcut, null)
        if (!added) {
            Toast.makeText(this, "无法添加网页快捷方式", Toast.LENGTH_SHORT).show()
        }
    }

    private fun sendWebFeedback() {
        // The extension's own feedback form is used when the message is sent. Only when sending
        // fails does the code fall back to a mail intent.
        if (NativeMessagingBridge.sendToExtension("openWebTranslationFeedback")) return
        val url = BrowserUrlPolicy.webUrlOrNull(TabManager.activeTab?.url).orEmpty()
        val mailto = Uri.parse("mailto:support@feedback.example")
        val feedbackIntent = Intent(Intent.ACTION_SENDTO, mailto).apply {
            putExtra(Intent.EXTRA_SUBJECT, "Web Feedback")
            putExtra(Intent.EXTRA_TEXT, "Page: $url\n\n")
        }
        try {
            startActivity(feedbackIntent)
        } catch (_: Exception) {
            Toast.makeText(this, "未找到邮件应用", Toast.LENGTH_SHORT).show()
        }
    }

    private fun showHistoryDialog() {
        val items = HistoryManager.getAll()
        // Untitled entries show their URL twice. With no history, one placeholder row is shown
        // instead.
        val labels = items.map { item ->
            "${item.title.ifBlank { item.url }}\n${item.url}"
        }.ifEmpty { listOf("暂无浏览历史") }

        AlertDialog.Builder(this)
            .setTitle("浏览历史")
            .setItems(labels.toTypedArray()) { _, which ->
                items.getOrNull(which)?.let { item ->
                    TabManager.activeTab?.loadUrl(item.url)
                }
            }
            .setNeutralButton("清空") { _, _ -> HistoryManager.clear(this) }
            .setNegativeButton("关闭", null)
            .show()
    }

    // ── Lifecycle ───────────────────────────────────────────────────────

    override fun onResume() {
        super.onResume()
        // The extension's requests go to the browser screen in front, not to one closed since.
        setupNativeMessageHandler()
        val tab = TabManager.activeTab ?: return
        // The tab is attached again when another screen changed the active tab or took over its
        // listener, for example after the tab switcher.
        if (geckoView.session !== tab.session || tab.stateListener !== this) {
            attachTab(tab)
        }
        // This marks the tab as in the foreground; onPause clears it again.
        tab.setForeground(true)
        updateAddress(tab.url)
    }

    override fun onPause() {
        TabManager.activeTab?.setForeground(false)
        super.onPause()
    }

    // ── StateListener callbacks ─────────────────────────────────────────

    override fun onUrlChanged(tab: TabSession) {
        runOnUiThread {
            // Every callback hops to the UI thread and drops events from tabs that are not active,
            // so background tabs never change this screen.
            if (tab !== TabManager.activeTab) return@runOnUiThread
            updateAddress(tab.url)
            // History is recorded only once both the URL and the title are non-empty, so pages
            // still loading without a title are skipped.
            if (tab.url.isNotEmpty() && tab.title.isNotEmpty()) HistoryManager.add(this, tab.url, tab.title)
        }
    }

    override fun onTitleChanged(tab: TabSession) {
        runOnUiThread {
            if (tab !== TabManager.activeTab) return@runOnUiThread
            title = tab.title
            // Only URLs starting with "http" are stored from title changes, which also covers
            // https.
            if (tab.url.startsWith("http") && tab.title.isNotBlank()) {
                HistoryManager.add(this, tab.url, tab.title)
            }
        }
    }

    override fun onLoadingChanged(tab: TabSession) {
        runOnUiThread {
            if (tab !== TabManager.activeTab) return@runOnUiThread
            if (tab.isLoading) {
                // A new load resets the translation state and the button icon, so the next tap
                // starts a translation instead of restoring a page that is gone.
                translateController.onPageChanged()
                binding.btnTranslate.setImageResource(R.mipmap.ic_bs_ts_no)
            }
            binding.progressBar.visibility = if (tab.isLoading) View.VISIBLE else View.GONE
        }
    }

    override fun onProgressChanged(tab: TabSession) {
        runOnUiThread {
            if (tab === TabManager.activeTab) binding.progressBar.progress = tab.progress
        }
    }

    override fun onPageLoadComplete(tab: TabSession) {
        // The auto-translate check runs on the calling thread. The IDLE check on the UI thread
        // keeps an automatic run from starting over one already in progress.
        if (com.jalnorix.app.engine.AutoTranslateManager.shouldAutoTranslate(this, tab.url)) {
            runOnUiThread {
                if (translateController.state == WebTranslateController.State.IDLE) {
                    translateController.translatePage()
                }
            }
        }
    }

    override fun onExternalNavigation(tab: TabSession, uri: String): Boolean {
        // A navigation from a tab that is not active is returned as unhandled.
        if (tab !== TabManager.activeTab) return false
        try {
            // "intent:" URIs are parsed into the Intent they describe; any other scheme becomes a
            // plain VIEW intent.
            val nativeIntent = if (uri.startsWith("intent:", ignoreCase = true)) {
                Intent.parseUri(uri, Intent.URI_INTENT_SCHEME)
            } else {
                Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            }
            // The fallback URL is read before the intent is changed and must pass the web policy,
            // so only a web page can be loaded in its place.
            val fallbackUrl = BrowserUrlPolicy.webUrlOrNull(
                nativeIntent.getStringExtra("browser_fallback_url")
            )

            // Adding BROWSABLE and clearing the component and selector limit the launch to
            // activities that accept browsable links, instead of the exact target the link names.
            nativeIntent.addCategory(Intent.CATEGORY_BROWSABLE)
            nativeIntent.component = null
            nativeIntent.selector = null

            try {
                startActivity(nativeIntent)
            } catch (_: ActivityNotFoundException) {
                if (fallbackUrl != null) {
                    tab.loadUrl(fallbackUrl)
                } else {
                    Toast.makeText(this, "未找到可打开此链接的应用", Toast.LENGTH_SHORT).show()
                }
            }
        } catch (_: Exception) {
            Toast.makeText(this, "无法打开外部登录链接", Toast.LENGTH_SHORT).show()
        }
        // The external navigation is always handled here, never in GeckoView.
        return true
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in line with the newest launch. A launch without a usable URL
        // leaves the current page as it is.
        setIntent(intent)
        resolveUrl(intent)?.let { url ->
            val tab = TabManager.activeTab ?: TabManager.createTab()
            attachTab(tab)
            tab.loadUrl(url)
        }
    }

    override fun onDestroy() {
        translateController.destroy()
        // Tabs outlive this screen, so they stop reporting to it.
        TabManager.getAllTabs().filter { it.stateListener === this }.forEach {
            it.stateListener = null
            it.selectionListener = null
        }
        super.onDestroy()
    }
}
