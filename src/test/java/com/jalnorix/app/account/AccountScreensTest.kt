package com.jalnorix.app.account

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.jalnorix.app.R
import com.jalnorix.app.TestServer
import com.jalnorix.app.browser.BrowserActivity
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    private val server = TestServer.server
    private val context = RuntimeEnvironment.getApplication()

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun emailLoginRefusesAWrongPasswordThenSignsIn() {
        val login = buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.inputEmail).setText(" alice@example.com ")
        login.findViewById<EditText>(R.id.inputPassword).setText("wrong-pass")
        login.findViewById<View>(R.id.btnLogin).performClick()
        waitUntil { login.findViewById<View>(R.id.btnLogin).isEnabled }
        assertEquals("登录失败：请检查账号信息后重试", ShadowToast.getTextOfLatestToast())
        assertFalse(AccountManager.isLoggedIn())

        login.findViewById<EditText>(R.id.inputPassword).setText("alice-pass-1")
        login.findViewById<View>(R.id.btnLogin).performClick()
        waitUntil { login.isFinishing }
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast())
        assertEquals("alice@example.com", AccountManager.getEmail())
        assertEquals("Alice", AccountManager.getUsername())
        assertEquals("free", AccountManager.getMemberLevel())
        // The saved token is a live session at the server.
        assertEquals("u1001", ImtApiClient.fetchUserInfo(AccountManager.getToken()!!)!!.getString("id"))
    }

    /**
     * Play services answer SERVICE_INVALID here, so Google goes to the web flow. Robolectric's WebView
     * loads no page: the test plays its part, reading the stand-in's login page and handing the page's
     * imt-extension: redirect to the activity's WebViewClient. The stand-in's http page is on the
     * jalnorix.server address, so OAuthUrlPolicy takes it; any other http address is refused.
     */
    @Test
    fun googleWebFlowSignsInFromTheCallbackUrl() {
        val screen = buildActivity(LoginActivity::class.java).setup()
        val login = screen.get()
        login.findViewById<View>(R.id.btnGoogle).performClick()
        waitUntil { shadowOf(login).peekNextStartedActivity() != null }
        val opened = shadowOf(login).nextStartedActivity
        assertEquals(OAuthWebActivity::class.java.name, opened.component!!.className)
        // Backing out of the web page with no session leaves every sign-in button working again.
        screen.pause().stop().restart().resume()
        assertTrue(listOf(R.id.btnLogin, R.id.btnGoogle, R.id.btnApple, R.id.btnRegister).all { login.findViewById<View>(it).isEnabled })
        val loginUrl = opened.getStringExtra("oauth_url")!!
        assertTrue(loginUrl, loginUrl.startsWith(server.baseUrl() + "/oauth/login?provider=Google&state="))

        // Plain http off the stand-in's address is still refused.
        val refused = buildActivity(OAuthWebActivity::class.java, Intent(opened).putExtra("oauth_url", "http://login.example/oauth")).setup().get()
        assertTrue(refused.isFinishing)

        val page = URL(loginUrl).readText()
        val callback = Regex("""location\.href = "([^"]+)"""").find(page)!!.groupValues[1]
        val oauth = buildActivity(OAuthWebActivity::class.java, opened).setup().get()
        val web = oauth.findViewById<WebView>(R.id.webView)
        assertEquals(loginUrl, shadowOf(web).lastLoadedUrl)
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, redirect(callback)))
        waitUntil { oauth.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(oauth).resultCode)
        assertEquals("alice@example.com", AccountManager.getEmail())
        // Back on the login screen, the saved session closes it.
        buildActivity(LoginActivity::class.java).setup().get().let { assertTrue(it.isFinishing) }
    }

    private fun redirect(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = true
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun profileShowsTheUserAndLogoutClearsIt() {
        val token = signIn("carol@example.com", "carol-pass-3")
        val profile = buildActivity(ProfileActivity::class.java).setup().get()
        assertEquals("carol@example.com", text(profile, R.id.tvEmail))
        assertEquals("免费版", text(profile, R.id.tvMemberLevel))
        assertEquals(View.GONE, profile.findViewById<View>(R.id.tvExpiry).visibility)
        profile.findViewById<View>(R.id.menuSubscription).performClick()
        assertEquals(SubscriptionActivity::class.java.name, shadowOf(profile).nextStartedActivity.component!!.className)

        profile.findViewById<View>(R.id.btnLogout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { profile.isFinishing }
        assertFalse(AccountManager.isLoggedIn())
        assertNull(AccountManager.getUserInfo())
        waitUntil { ImtApiClient.fetchUserInfo(token) == null }
    }

    @Test
    fun paywallCreatesAnOrderAndThePlanStaysFree() {
        val token = signIn("carol@example.com", "carol-pass-3")
        val ctrl = buildActivity(PaywallActivity::class.java).setup()
        val paywall = ctrl.get()
        waitUntil { refreshed() }
        assertEquals("开始免费试用", text(paywall, R.id.btnStartTrial))
        paywall.findViewById<View>(R.id.btnStartTrial).performClick()
        waitUntil { shadowOf(paywall).peekNextStartedActivity() != null }
        val pay = shadowOf(paywall).nextStartedActivity
        assertEquals(BrowserActivity::class.java.name, pay.component!!.className)
        val payUrl = pay.getStringExtra("url")!!
        assertTrue(payUrl, payUrl.startsWith(server.baseUrl() + "/pay/ord_"))
        assertTrue(URL(payUrl).readText().contains("Plan: pro_year</p>\n<p>Status: unpaid"))

        // Back from the pay page the plan is refreshed from the server and is still free.
        AccountManager.saveSession(token, null, AccountManager.getUserInfo()!!.put("token", token))
        ctrl.pause().resume()
        waitUntil { refreshed() }
        assertEquals(SubscriptionManager.Plan.FREE, SubscriptionManager.getCurrentPlan(context))
        assertTrue(paywall.findViewById<View>(R.id.btnStartTrial).isEnabled)
        assertEquals("开始免费试用", text(paywall, R.id.btnStartTrial))
    }

    /** A tall screen, so that every plan card and feature row is laid out. */
    @Test
    @Config(qualifiers = "h1600dp")
    fun subscriptionListsPlansAndShowsWhatTheServerSays() {
        signIn("bob@example.com", "bob-pass-2")
        val ctrl = buildActivity(SubscriptionActivity::class.java).setup()
        val screen = ctrl.get()
        waitUntil { refreshed() }
        fun card(name: String) = screen.findViewById<RecyclerView>(R.id.rvPlans).let { rv ->
            (0 until rv.childCount).map { rv.getChildAt(it) }.first { text(it, R.id.tvPlanName) == name }
        }
        fun features() = screen.findViewById<RecyclerView>(R.id.rvFeatures).let { rv ->
            (0 until rv.childCount).map { (rv.getChildAt(it) as TextView).text.toString() }
        }
        assertEquals("当前套餐: 免费版", text(screen, R.id.tvCurrentPlan))
        val rv = screen.findViewById<RecyclerView>(R.id.rvPlans)
        assertEquals(listOf("Pro", "Pro 年付", "试用版", "旗舰版"), (0 until rv.childCount).map { text(rv.getChildAt(it), R.id.tvPlanName) })
        assertTrue(features().contains("✓ 网页翻译"))
        assertTrue(features().contains("🔒 图片翻译（需要 Pro）"))

        card("Pro").findViewById<View>(R.id.btnSubscribe).performClick()
        waitUntil { shadowOf(screen).peekNextStartedActivity() != null }
        val pay = shadowOf(screen).nextStartedActivity
        assertEquals(BrowserActivity::class.java.name, pay.component!!.className)
        assertTrue(URL(pay.getStringExtra("url")!!).readText().contains("Plan: pro</p>"))

        // Only test code can make a user paid; the screen then follows the server on its next resume.
        server.setPaid("bob@example.com", true)
        try {
            ctrl.pause().resume()
            waitUntil { text(screen, R.id.tvCurrentPlan) == "当前套餐: Pro" }
            waitUntil { !card("Pro").findViewById<View>(R.id.btnSubscribe).isEnabled }
            assertEquals("当前套餐", text(card("Pro"), R.id.btnSubscribe))
            assertTrue(card("旗舰版").findViewById<View>(R.id.btnSubscribe).isEnabled)
            assertTrue(features().contains("✓ 图片翻译"))
        } finally {
            server.setPaid("bob@example.com", false)
        }
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    @Test
    fun usageShowsTheRecordedCounts() {
        UsageTracker.record(context, 1_200)
        UsageTracker.record(context, 300)
        val usage = buildActivity(UsageActivity::class.java).setup().get()
        assertEquals("1K / 5K", text(usage, R.id.tvDailyUsage))
        assertEquals("1K / 100K", text(usage, R.id.tvMonthlyUsage))
        assertEquals(30, usage.findViewById<ProgressBar>(R.id.progressDaily).progress)
        assertEquals(1, usage.findViewById<ProgressBar>(R.id.progressMonthly).progress)
        assertEquals("当前套餐: 免费版", text(usage, R.id.tvPlanInfo))
    }
}
