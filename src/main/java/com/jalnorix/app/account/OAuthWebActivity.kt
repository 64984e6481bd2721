/*
 * Hosts a WebView that runs a web login flow and turns its callback into a saved session.
 * OAuthWebActivity.launch starts the screen with a login URL, which is checked before loading.
 * When the page navigates to the imt-extension scheme, handleCallback reads the token once and
 * picks one of two exchanges on a coroutine in lifecycleScope. Each exchange stamps itself with
 * exchangeGeneration, so a result is used only if no newer exchange or onDestroy has bumped the
 * counter since. Success saves the session, hands the token to TokenBridge and finishes with
 * RESULT_OK; failure shows a message and finishes.
 */
package com.jalnorix.app.account

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.jalnorix.app.R
import com.jalnorix.app.engine.TokenBridge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class OAuthWebActivity : AppCompatActivity() {

    companion object {

        private const val EXTRA_URL = "oauth_url"

        fun launch(context: Context, url: String) {

            context.startActivity(
                Intent(context, OAuthWebActivity::class.java).putExtra(EXTRA_URL, url)

            )
        }
    }

    private lateinit var webView: WebView
    private var progressBar: View? = null
    /**
     * Set by the first callback so later redirects to the callback scheme are ignored.
     */
    private var handled = false
    private var exchangeJob: Job? = null

    // Bumped for every new exchange and on destroy, so results of stale jobs are ignored
    private var exchangeGeneration = 0

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_oauth_web)

        val initialUrl = intent.getStringExtra(EXTRA_URL)
        // Rejected URLs end the screen before any view or WebView setup runs.
        if (!OAuthUrlPolicy.isAllowed(initialUrl)) {
            Toast.makeText(this, "登录链接无效，请重试", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        findViewById<View>(R.id.btnClose).setOnClickListener { finish() }

        progressBar = findViewById(R.id.progressBar)
        webView = findViewById(R.id.webView)

        // Back first walks the WebView history and closes the screen only when there is nothing
        // left to go back to.
        onBackPressedDispatcher.addCallback(this) {

            if (webView.canGoBack()) webView.goBack() else finish()
        }

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Third-party cookies are enabled for this WebView.
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.setSupportZoom(true)
        webView.settings.builtInZoomControls = true
        webView.settings.displayZoomControls = false

        webView.webViewClient = object : WebViewClient() {


            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {

                // A null request returns false, so the WebView handles the load as usual.
                val uri = request?.url ?: return false

                // Callback URLs are consumed here, and returning true keeps the WebView from
                // trying to load the custom scheme.
                if (uri.scheme == "imt-extension") {

                    handleCallback(uri)
                    return true
                }

                return false
            }

            override fun onPageFinished(view: WebView?, url: String?) {

                super.onPageFinished(view, url)
                progressBar?.visibility = View.GONE
            }

        }


        webView.webChromeClient = object : WebChromeClient() {

            override fun onProgressChanged(view: WebView?, newProgress: Int) {

                // Any value below 100 shows the bar. This and onPageFinished both hide it once
                // loading completes.
                progressBar?.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
            }

        }

        progressBar?.visibility = View.VISIBLE
        webView.loadUrl(initialUrl!!)
    }


    private fun handleCallback(uri: Uri) {

        if (handled) return
        handled = true

        // The token is read from "token" and falls back to "access_token" when the first is
        // absent.
        val token = uri.getQueryParameter("token") ?: uri.getQueryParameter("access_token")

        val state = uri.getQueryParameter("state")

        if (token.isNullOrEmpty()) {

            Toast.makeText(this, "登录失败: 未获取到token", Toast.LENGTH_SHORT).show()

            finish()
            return
        }


        // A state parameter selects the OAuth callback exchange. Without it the token is checked
        // directly against user info.
        if (state != null) {

            exchangeOAuthToken(token, state)
        } else {

            trySessionToken(token)

        }

    }

    private fun exchangeOAuthToken(accessToken: String, state: String) {
        val generation = ++exchangeGeneration
        exchangeJob?.cancel()
        exchangeJob = lifecycleScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    // Any failure of oauthCallback falls back to fetching user info with the same
                    // token. A null result there throws, which reaches the Exception handler
                    // below.
                    runCatching {
                        ImtApiClient.oauthCallback(
                            mapOf(
                                "access_token" to accessToken,
                                "state" to state,
                                "token_type" to "Bearer",
                            )

                        )
                    }.getOrElse {

                        val userInfo = ImtApiClient.fetchUserInfo(accessToken) ?: throw IllegalArgumentException("Token无效或已过期")
                        ImtApiClient.LoginResult(token = accessToken, refreshToken = null, userInfo = userInfo)
                    }
                }
                // Throws if the job was cancelled while the IO work ran. It is rethrown below, so
                // cancellation is never reported as a login failure.
                ensureActive()
                // The result applies only if this is still the latest exchange. For example, a job
                // stamped 1 is dropped after onDestroy raises the counter to 2.
                if (generation == exchangeGeneration) onLoginSuccess(result)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (generation == exchangeGeneration) onLoginFailure(error)
            }
        }
    }

    private fun trySessionToken(token: String) {
        val generation = ++exchangeGeneration
        exchangeJob?.cancel()
        exchangeJob = lifecycleScope.launch {
            try {
                val userInfo = withContext(Dispatchers.IO) {
                    ImtApiClient.fetchUserInfo(token)

                }
                ensureActive()
                // A stale job exits quietly, with neither success nor failure handling.
                if (generation != exchangeGeneration) return@launch
                if (userInfo != null) {
                    onLoginSuccess(ImtApiClient.LoginResult(token = token, refreshToken = null, userInfo = userInfo))
                } else {
                    onLoginFailure(IllegalArgumentException("Token无效或已过期"))
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (generation == exchangeGeneration) onLoginFailure(error)

            }

        }
    }

    private fun onLoginFailure(error: Throwable) {
        Toast.makeText(this, LoginErrorMessage.forLogin(error), Toast.LENGTH_SHORT).show()
        finish()
    }

    private fun onLoginSuccess(result: ImtApiClient.LoginResult) {

        // apply adds the token under "token" to the same user info object and returns it, so the
        // saved session and TokenBridge get the token inside the user info.
        val userInfo = result.userInfo.apply { put("token", result.token) }
        AccountManager.saveSession(result.token, result.refreshToken, userInfo)
        TokenBridge.setToken(result.token, userInfo)
        Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show()
        // The result is set before finish so the caller receives RESULT_OK.
        setResult(RESULT_OK)
        finish()
    }

    override fun onDestroy() {
        // Raising the counter makes any job still running discard its result, even if it completes
        // before cancellation takes effect.
        exchangeGeneration++
        exchangeJob?.cancel()
        exchangeJob = null
        // onCreate can finish before webView is assigned when the URL is rejected, so the lateinit
        // field is checked before use.
        if (::webView.isInitialized) {
            webView.stopLoading()
            webView.destroy()
        }
        super.onDestroy()
    }

}
