/*
 * Tracks open browser tabs by id in insertion order, caps them at 50, and records which tab is
 * active. createTab opens a session on the shared Gecko runtime, stores it and makes it active.
 * closeTab removes a tab and, if it was active, activates the most recently inserted tab left.
 * setActive reports the old and new sessions to the web extension controller and notifies the one
 * optional listener.
 */
package com.jalnorix.app.browser

import com.jalnorix.app.engine.GeckoEngineProvider

object TabManager {

    private const val MAX_TABS = 50

    private val tabs = LinkedHashMap<String, TabSession>()
    private var activeTabId: String? = null

    interface TabChangeListener {
        fun onTabCreated(tab: TabSession)
        fun onTabClosed(tab: TabSession)
        fun onActiveTabChanged(tab: TabSession?)
    }

    var tabChangeListener: TabChangeListener? = null

    fun createTab(url: String? = null): TabSession {
        if (tabs.size >= MAX_TABS) {
            // When full, this closes the oldest-inserted tab that is not active; for example, with
            // 50 tabs and the first one active, the second is closed.
            val victim = tabs.keys.firstOrNull { it != activeTabId } ?: tabs.keys.first()
            closeTab(victim)
        }
        val tab = TabSession()
        tab.open(GeckoEngineProvider.runtime)
        tabs[tab.id] = tab
        // The listener therefore hears onActiveTabChanged before onTabCreated, and before the URL
        // starts loading.
        setActive(tab.id)

        if (url != null) {
            tab.loadUrl(url)
        }

        tabChangeListener?.onTabCreated(tab)
        return tab
    }

    fun closeTab(tabId: String) {
        val tab = tabs.remove(tabId) ?: return
        tab.close()
        tabChangeListener?.onTabClosed(tab)

        if (activeTabId == tabId) {
            // activeTabId already holds the new id when setActive runs, so setActive skips the
            // deactivate step. If no tabs remain, no onActiveTabChanged is sent.
            activeTabId = tabs.keys.lastOrNull()
            activeTabId?.let { setActive(it) } ?: run {
                activeTabId = null
            }
        }
    }

    fun setActive(tabId: String) {
        val controller = GeckoEngineProvider.runtime.webExtensionController
        val previous = activeTabId
        if (previous != null && previous != tabId) {
            tabs[previous]?.session?.let { controller.setTabActive(it, false) }
        }
        activeTabId = tabId
        // An unknown id still becomes activeTabId, and the listener then receives null.
        tabs[tabId]?.session?.let { controller.setTabActive(it, true) }
        tabChangeListener?.onActiveTabChanged(tabs[tabId])
    }

    val activeTab: TabSession? get() = activeTabId?.let { tabs[it] }

    fun getAllTabs(): List<TabSession> = tabs.values.toList()

    fun getTabCount(): Int = tabs.size
}
