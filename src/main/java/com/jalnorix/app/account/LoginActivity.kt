/*
 * Runs the sign-in screen: a typed identifier and password go to ImtApiClient by email, phone or
 * token login, or Google and Apple sign-in is started, and a successful result is stored through
 * AccountManager and TokenBridge before the screen closes. Each attempt runs in a lifecycleScope
 * coroutine and holds a generation number from beginAuth. A result is applied only if its
 * coroutine is still active and its generation is still current, so a newer attempt or onDestroy
 * makes older results void. Web sign-in is handed to OAuthWebActivity, and onResume later either
 * sees the saved session or enables the buttons again.
 */
package com.jalnorix.app.account

import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.jalnorix.app.databinding.ActivityLoginBinding
import com.jalnorix.app.engine.TokenBridge
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 登录Activity
 *
 * 支持 Token / 邮箱 / 手机号 / Google / Apple 登录
 * OAuth 3方登录使用 WebView 加载后端返回的 OAuth URL
 */
class LoginActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "LoginActivity"
    }

    private lateinit var binding: ActivityLoginBinding

    // 防止登录回调在 Activity 销毁后执行
    private var authGeneration = 0
    /**
     * The one running attempt: beginAuth and onDestroy cancel it, and onResume reads isActive so
     * it does not enable buttons while a request is still pending.
     */
    private var authJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Listeners are never attached when a session already exists, because the screen closes at
        // once.
        if (AccountManager.isLoggedIn()) {
            finish()
            return
        }

        binding.btnLogin.setOnClickListener { doLogin() }
        binding.btnRegister.setOnClickListener {
            Toast.makeText(this, "请在官网注册后登录", Toast.LENGTH_SHORT).show()
        }
        binding.btnGoogle.setOnClickListener { doGoogleLogin() }
        binding.btnApple.setOnClickListener { doOAuthLogin("Apple") }
    }

    // 回到登录页时若已有 token → 直接关闭
    override fun onResume() {
        super.onResume()
        // This runs after returning from OAuthWebActivity, so a session saved by the web flow ends
        // the screen here.
        if (AccountManager.isLoggedIn()) {
            Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show()
            finish()
        } else if (authJob?.isActive != true) {
            // Back from a web sign-in that saved no session: the buttons work again.
            setAuthEnabled(true)
        }
    }

    private fun doLogin() {
        val input = binding.inputEmail.text?.toString()?.trim() ?: ""
        val password = binding.inputPassword.text?.toString() ?: ""

        if (input.isEmpty()) {
            Toast.makeText(this, "请输入邮箱/手机号或Token", Toast.LENGTH_SHORT).show()
            return
        }

        binding.btnLogin.isEnabled = false
        val gen = beginAuth()
        authJob = lifecycleScope.launch {
            try {
                // 密码为空时把输入当作 Token
                val result = withContext(Dispatchers.IO) {
                    when {
                        password.isEmpty() -> tokenLogin(input)
                        input.contains("@") -> ImtApiClient.emailLogin(input, password)
                        else -> ImtApiClient.phoneLogin(input, password)
                    }
                }
                // Two guards apply: ensureActive throws if the job was cancelled, and the
                // generation check drops the result if beginAuth or onDestroy has run since this
                // attempt started.
                ensureActive() // 协程被取消时不触发回调
                if (gen != authGeneration) return@launch

                onLoginSuccess(result)
            } catch (e: CancellationException) {
                // The catch below would otherwise turn cancellation into an error toast and enable
                // the buttons on a screen that has moved on.
                throw e // 协程取消向上传播，不要吞
            } catch (e: Exception) {
                if (gen == authGeneration) {
                    Toast.makeText(this@LoginActivity, LoginErrorMessage.forLogin(e), Toast.LENGTH_SHORT).show()
                    setAuthEnabled(true)
                }
            }
        }
    }

    /**
     * A token is accepted only if fetchUserInfo returns user data. A null result becomes an
     * exception that doLogin shows as a toast, and the session gets no refresh token.
     */
    private fun tokenLogin(token: String): ImtApiClient.LoginResult {
        val userInfo = ImtApiClient.fetchUserInfo(token)
            ?: throw RuntimeException("Token无效或已过期")
        return ImtApiClient.LoginResult(token, null, userInfo)
    }

    /**
     * Google 登录入口：
     * 1. GMS 可用 → CredentialManager 拿 idToken → Google OAuth self-callback
     * 2. GMS 不可用或 CredentialManager 返回 null → **降级到 WebView OAuth 流程**(不 toast、不中断)
     */
    private fun doGoogleLogin() {
        // Without GMS the web flow starts straight away, and it calls beginAuth itself.
        if (!GoogleSignInHelper.isGmsAvailable(this)) {
            Log.d(TAG, "GMS not available, falling back to WebView OAuth")
            doOAuthLogin("Google")
            return
        }

        val gen = beginAuth()
        authJob = lifecycleScope.launch {
            try {
                val idToken = GoogleSignInHelper.getIdToken(this@LoginActivity)
                ensureActive()
                if (gen != authGeneration) return@launch

                if (idToken != null) {
                    Log.d(TAG, "Got idToken from CredentialManager, exchanging...")
                    // 按是否 GMS 选 state prefix
                    val hasGms = GoogleSignInHelper.isGmsAvailable(this@LoginActivity)
                    // The state string sent to the backend depends on a second GMS check made at
                    // this point.
                    val state = if (hasGms) "Google_Android_GP_imt" else "Google_Android_imt"
                    val result = withContext(Dispatchers.IO) {
                        ImtApiClient.googleV2OAuthCallback(
                            mapOf("access_token" to idToken, "state" to state, "token_type" to "Bearer")
                        )
                    }
                    ensureActive()
                    if (gen != authGeneration) return@launch
                    onLoginSuccess(result)
                } else {
                    // CredentialManager 返回 null,降级到 WebView OAuth
                    Log.d(TAG, "CredentialManager returned null, falling back to WebView OAuth")
                    val url = withContext(Dispatchers.IO) {
                        ImtApiClient.getOAuthLoginUrl("oauth", "Google")
                    }
                    ensureActive()
                    if (gen != authGeneration) return@launch
                    // Buttons stay disabled here. A session saved by the web flow is picked up in
                    // onResume, which enables them again if none was saved.
                    OAuthWebActivity.launch(this@LoginActivity, url)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (gen == authGeneration) {
                    Toast.makeText(this@LoginActivity, LoginErrorMessage.forProvider("Google", e), Toast.LENGTH_SHORT).show()
                    setAuthEnabled(true)
                }
            }
        }
    }

    /**
     * OAuth 登录入口(Apple/Google):
     * 后端返回 OAuth 登录 URL,由 OAuthWebActivity 加载
     */
    private fun doOAuthLogin(provider: String) {
        val gen = beginAuth()
        authJob = lifecycleScope.launch {
            try {
                val url = withContext(Dispatchers.IO) {
                    ImtApiClient.getOAuthLoginUrl("oauth", provider)
                }
                ensureActive()
                // On success the buttons stay disabled until onResume decides whether a session
                // was saved.
                if (gen == authGeneration) {
                    OAuthWebActivity.launch(this@LoginActivity, url)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (gen == authGeneration) {
                    Toast.makeText(this@LoginActivity, LoginErrorMessage.forProvider(provider, e), Toast.LENGTH_SHORT).show()
                    setAuthEnabled(true)
                }
            }
        }
    }

    /**
     * The token is added to userInfo under the key "token" before saving, so both AccountManager
     * and TokenBridge receive user info that contains it.
     */
    private fun onLoginSuccess(result: ImtApiClient.LoginResult) {
        val userInfo = result.userInfo
        userInfo.put("token", result.token)
        AccountManager.saveSession(result.token, result.refreshToken, userInfo)
        TokenBridge.setToken(result.token, userInfo)
        Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show()
        finish()
    }

    /** 启动一次新登录：取消旧协程、提升 generation、禁用按钮。返回新的 generation。 */
    private fun beginAuth(): Int {
        // The old job is cancelled before the counter moves. For example, if attempt 3 is running
        // and a new tap makes the counter 4, a late result from attempt 3 fails the check "3 == 4"
        // and is discarded.
        authJob?.cancel()
        authGeneration++
        setAuthEnabled(false)
        return authGeneration
    }

    /**
     * The register button is disabled too, so no click of any kind happens during an attempt.
     */
    private fun setAuthEnabled(enabled: Boolean) {
        binding.btnLogin.isEnabled = enabled
        binding.btnGoogle.isEnabled = enabled
        binding.btnApple.isEnabled = enabled
        binding.btnRegister.isEnabled = enabled
    }

    override fun onDestroy() {
        authGeneration++ // 使进行中请求即使到达也被丢弃
        authJob?.cancel()
        // Clearing the job means no reference to a cancelled coroutine stays behind once the
        // screen is gone.
        authJob = null
        super.onDestroy()
    }
}
