/*
 * Exercises the settings screen end to end with the test server, WorkManager, the app database and
 * the GeckoView runtime. One test walks every row and switch and checks what each one starts:
 * intents, dialogs, permission requests and services. It also checks how the screen redraws after
 * sign-in and sign-out. One test syncs history and favourites up, wipes local state as a fresh
 * install would and pulls them back. One test toggles the web-input switch and waits for the
 * extension to confirm.
 */
package com.jalnorix.app.settings

import android.Manifest
import android.app.NotificationManager
import android.app.role.RoleManager
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.jalnorix.app.R
import com.jalnorix.app.TestServer
import com.jalnorix.app.idleUntil
import com.jalnorix.app.account.AccountManager
import com.jalnorix.app.account.ImtApiClient
import com.jalnorix.app.browser.FavoriteManager
import com.jalnorix.app.data.AppDatabase
import com.jalnorix.app.data.TranslationHistory
import com.jalnorix.app.engine.ExtensionManager
import com.jalnorix.app.engine.GeckoEngineProvider
import com.jalnorix.app.engine.NativeMessagingBridge
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.GeckoSession
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

/** The settings screen: where each row leads, the switches, cloud sync and the extension's answer. */
@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Returning the controller rather than the activity lets tests pause and resume the screen to
     * replay a return from another screen.
     */
    private fun open(): ActivityController<SettingsActivity> = Robolectric.buildActivity(SettingsActivity::class.java).setup()

    /**
     * click idles the main looper after the click and pops the next started activity, so each call
     * sees only what its own click opened, or null.
     */
    private fun SettingsActivity.click(id: Int): Intent? {
        findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(this).nextStartedActivity
    }

    private fun SettingsActivity.switch(id: Int) = findViewById<CompoundButton>(id)

    @Test
    fun eachRowReachesWhatItOpens() {
        // The server must be running before the screen's requests go out.
        TestServer.server
        val screen = open()
        val a = screen.get()
        // shortClassName is relative to the app package, hence the leading dot.
        fun opens(id: Int) = a.click(id)?.component?.shortClassName
        assertEquals(".account.LoginActivity", opens(R.id.cardUser))
        assertEquals(".account.LoginActivity", opens(R.id.btnLogin))
        assertEquals(".account.LoginActivity", opens(R.id.rowUserInfo))
        assertEquals(".account.PaywallActivity", opens(R.id.btnUpgrade))
        // The novice rewards are for a signed-in user with tasks.
        assertFalse(a.findViewById<View>(R.id.rowNewUserTask).isShown)
        assertEquals(".home.HomepageSettingsActivity", opens(R.id.rowUiSettings))
        assertEquals(".settings.TranslationServicesActivity", opens(R.id.rowEngine))
        assertEquals(".home.CustomEngineActivity", opens(R.id.rowCustomEngine))
        assertEquals(".home.TranslateRulesActivity", opens(R.id.rowTranslateRules))
        assertEquals(".export.ExportActivity", opens(R.id.rowExport))
        // Web rows open the in-app BrowserActivity with the page in the "url" extra.
        mapOf(
            R.id.cardGuide to "https://site.example/docs/usage/",
            R.id.rowCoupon to "https://site.example/exchange",
            R.id.rowPrivacy to "https://site.example/docs/PRIVACY/",
            R.id.rowOpenSource to "https://static.site.example/license/THIRD_PARTY_NOTICES_mobile_android.html",
        ).forEach { (id, url) ->
            val page = a.click(id)!!
            assertEquals(".browser.BrowserActivity" to url, page.component?.shortClassName to page.getStringExtra("url"))
        }
        // The extension's options page, in the in-app browser once the extension is installed.
        a.findViewById<View>(R.id.rowTranslateSettings).performClick()
        // options is a var because it is assigned inside the polling lambda.
        var options: Intent? = null
        // The options page opens only after the extension is installed asynchronously, so the test
        // polls instead of idling once.
        idleUntil { options = shadowOf(a).nextStartedActivity; options != null }
        // The moz-extension host differs per install, so it is matched by pattern.
        assertTrue(options!!.getStringExtra("url")!!.matches(Regex("moz-extension://[0-9a-f-]+/options\\.html")))

        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, a.click(R.id.rowDefaultBrowser)!!.action)
        val notifications = a.click(R.id.rowNotification)!!
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS to "com.jalnorix.app",
            notifications.action to notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        assertEquals("mailto:support@site.example", a.click(R.id.rowFeedback)!!.dataString)
        val rate = a.click(R.id.rowRate)!!
        assertEquals("com.android.vending" to "market://details?id=com.jalnorix.app", rate.`package` to rate.dataString)
        // Share starts a chooser that wraps the share intent in EXTRA_INTENT.
        val share = a.click(R.id.rowShare)!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("https://site.example"))
        assertEquals("https://x.com/example_account", a.click(R.id.btnTwitter)!!.dataString)
        assertTrue(a.click(R.id.btnXiaohongshu)!!.dataString!!.startsWith("https://www.xiaohongshu.com/user/profile/"))
        a.click(R.id.rowContact)
        // Contact starts nothing; it only copies the address to the clipboard.
        assertEquals("support@site.example", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        // The version label has the form V<name>(<code>).
        assertEquals("V1.0.0(1)", a.findViewById<TextView>(R.id.tvVersion).text.toString())

        // Paid features ask a free user to upgrade; sync asks for a sign-in first.
        assertEquals(null, a.click(R.id.rowGlossary))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Confirming the upgrade dialog opens SubscriptionActivity.
        assertEquals(".account.SubscriptionActivity", shadowOf(a).nextStartedActivity.component?.shortClassName)
        // When signed out, the sync switch only shows a toast and stays off.
        a.click(R.id.switchFavSync)
        assertEquals("请先登录后开启收藏夹同步", ShadowToast.getTextOfLatestToast())
        assertFalse(a.switch(R.id.switchFavSync).isChecked)

        // Clipboard translation: the notification permission first, then the service.
        a.click(R.id.switchClipboardTranslate)
        // lastRequestedPermission holds the request code and permissions passed to
        // requestPermissions.
        val request = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        // The switch stays off until the permission result arrives.
        assertFalse(a.switch(R.id.switchClipboardTranslate).isChecked)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Robolectric does not deliver the result itself, so the test grants the permission and
        // calls the callback with the same request code.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(a.switch(R.id.switchClipboardTranslate).isChecked)
        assertEquals(".service.ClipboardTranslateService", shadowOf(app).nextStartedService.component?.shortClassName)

        // Floating bubble: the overlay permission screen, then on return the service.
        ShadowSettings.setCanDrawOverlays(false)
        // Without overlay permission, the switch opens the permission screen for this package and
        // stays off.
        assertEquals("package:com.jalnorix.app", a.click(R.id.switchFloatingBubble)!!.dataString)
        assertFalse(a.switch(R.id.switchFloatingBubble).isChecked)
        ShadowSettings.setCanDrawOverlays(true)
        // The system states change while the test is away, so the resume below must read them
        // afresh.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_BROWSER)
        // Pausing and resuming replays the return from the permission screen, which starts the
        // bubble service.
        screen.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(a.switch(R.id.switchFloatingBubble).isChecked)
        assertEquals(".service.FloatingBubbleService", shadowOf(app).nextStartedService.component?.shortClassName)
        // System states are mirrored on return.
        assertFalse(a.switch(R.id.switchNotification).isChecked)
        assertTrue(a.switch(R.id.switchDefaultBrowser).isChecked)

        // Signed in, the card leads to the profile; signing out goes back to the login layout.
        TestServer.signIn()
        // Resuming redraws the screen with the signed-in account.
        screen.pause().resume()
        assertEquals("Alice", a.findViewById<TextView>(R.id.tvUserName).text.toString())
        assertTrue(a.findViewById<View>(R.id.layoutFreeUser).isShown)
        assertEquals(".account.ProfileActivity", opens(R.id.cardUser))
        // The novice rewards row is reachable once signed in.
        assertEquals(".settings.RewardsActivity", opens(R.id.rowNewUserTask))
        a.click(R.id.cardLogout)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Confirming the logout dialog clears the session and switches back to the signed-out
        // layout.
        assertFalse(AccountManager.isLoggedIn())
        assertTrue(a.findViewById<View>(R.id.layoutNoLogin).isShown)
    }

    @Test
    fun syncPushesHistoryAndFavouritesAndASecondInstallPullsThemBack() {
        // This user starts with an empty cloud.
        TestServer.signIn("bob@example.com", "bob-pass-2")
        val dao = AppDatabase.get(app).translationDao()
        // History is cleared first, so exactly one entry is pushed.
        runBlocking { dao.clearHistory(); dao.insertHistory(TranslationHistory(sourceText = "good book", translatedText = "好书", timestamp = 9_000L)) }
        FavoriteManager.replaceAll(app, listOf(FavoriteManager.Favorite("https://news.example/", "News", 9_000L)))
        open().get().click(R.id.switchFavSync)
        // Bob's cloud is empty at first, so only the push can succeed.
        idleUntil { ShadowToast.getTextOfLatestToast() == "部分同步完成，请稍后重试" }
        // The cloud is read directly to confirm that the push landed.
        val cloud = ImtApiClient.downloadSync(AccountManager.getToken()!!)!!
        assertEquals("好书", cloud.getJSONArray("history").getJSONObject(0).getString("translated"))
        assertEquals("https://news.example/", cloud.getJSONArray("favorites").getJSONObject(0).getString("url"))
        // single() requires exactly one cloud_sync work entry.
        fun periodic() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("cloud_sync").get().single().state
        assertEquals(WorkInfo.State.ENQUEUED, periodic())

        // A second install: no local data, signed in afresh, sync switched on there.
        runBlocking { dao.clearHistory() }
        FavoriteManager.replaceAll(app, emptyList())
        // Clearing "settings" drops the stored sync flag, so the second screen opens with sync
        // off.
        app.getSharedPreferences("settings", 0).edit().clear().commit()
        AccountManager.logout()
        TestServer.signIn("bob@example.com", "bob-pass-2")
        // reset() clears earlier toasts so the wait below cannot match an old message.
        ShadowToast.reset()
        val second = open().get()
        assertFalse(second.switch(R.id.switchFavSync).isChecked)
        second.click(R.id.switchFavSync)
        idleUntil { ShadowToast.getTextOfLatestToast() == "云同步完成" }
        // The first page of up to 10 entries holds only the pulled entry.
        assertEquals(listOf("good book"), runBlocking { dao.getHistoryPage(10, 0) }.map { it.sourceText })
        assertEquals(listOf("News"), FavoriteManager.getAll().map { it.title })
        // Turning sync off cancels the periodic work.
        second.click(R.id.switchFavSync)
        assertEquals(WorkInfo.State.CANCELLED, periodic())
    }

    @Test
    fun webInputSwitchIsKeptOnceTheExtensionConfirms() {
        // A live session showing a page with an input gives the extension a page to run in; the
        // bridge's connection is awaited before the screen opens.
        GeckoEngineProvider.initialize(app)
        val session = GeckoSession()
        session.open(GeckoEngineProvider.runtime)
        session.setActive(true)
        session.loadUri("data:text/html,<p>Type here</p><input>")
        idleUntil { NativeMessagingBridge.isConnected() }

        val a = open().get()
        val switch = a.switch(R.id.switchWebInputTs)
        // The first pass turns the switch on and the second turns it off.
        for (on in listOf(true, false)) {
            switch.performClick()
            // The switch stays disabled until the extension answers.
            assertFalse(switch.isEnabled)
            idleUntil { switch.isEnabled }
            assertEquals(on, switch.isChecked)
            // The default is !on, so a missing key fails the check.
            assertEquals(on, app.getSharedPreferences("settings", 0).getBoolean("web_input_translate", !on))
            // The message the extension last received under this name must carry the same value as
            // the switch.
            assertEquals(on, ExtensionManager.translateExtension!!.getLastReceived("setWebViewInputTranslationDotEnabled")!!.getBoolean("value"))
        }
        session.close()
    }
}
