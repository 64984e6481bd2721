/*
 * Shows the logged-in account's email, plan and subscription expiry, and opens the subscription,
 * usage and settings screens or a confirmed logout. Both onCreate and onResume close the screen
 * when AccountManager reports no login. onCreate wires the click listeners once, while onResume
 * re-reads user info each time the screen comes back, so changes made on other screens appear.
 * Logout starts a best-effort server call on a background thread, then clears the local session
 * and TokenBridge state and closes.
 */
package com.jalnorix.app.account

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.jalnorix.app.R
import com.jalnorix.app.databinding.ActivityProfileBinding
import com.jalnorix.app.engine.TokenBridge
import com.jalnorix.app.settings.SettingsActivity
import kotlin.concurrent.thread

class ProfileActivity : AppCompatActivity() {

    private lateinit var binding: ActivityProfileBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The login check runs before inflation, and the return skips binding setup, so a
        // logged-out user never sees the layout.
        if (!AccountManager.isLoggedIn()) { finish(); return }
        binding = ActivityProfileBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.setNavigationOnClickListener { finish() }
        setupMenuItems()
    }

    override fun onResume() {
        super.onResume()
        // Rechecked on every return because the session can end while this screen is paused; the
        // profile is then closed rather than drawn from a cleared session.
        if (!AccountManager.isLoggedIn()) { finish(); return }
        setupUserInfo()
    }

    private fun setupUserInfo() {
        val info = AccountManager.getUserInfo()
        // A missing info object and a missing email both become an empty string, which the next
        // block replaces with the placeholder label.
        val email = info?.optString("email", "") ?: ""
        val plan = SubscriptionManager.getCurrentPlan(this)

        binding.tvEmail.text = email.ifEmpty { "未知用户" }
        binding.tvMemberLevel.text = plan.displayName
        // The when is exhaustive over Plan, so adding a Plan entry will not compile until it gets
        // a label here.
        binding.tvPlanName.text = when (plan) {
            SubscriptionManager.Plan.PRO -> "Pro 月度会员"
            SubscriptionManager.Plan.PRO_YEARLY -> "Pro 年度会员"
            SubscriptionManager.Plan.TRIAL -> "Pro 试用会员"
            SubscriptionManager.Plan.PREMIUM -> "Premium 旗舰版"
            SubscriptionManager.Plan.FREE -> "免费版"
        }

        val sub = info?.optJSONObject("subscription")
        val expiredAt = sub?.optString("expiredAt", "") ?: ""
        // Blank values and the text null in any letter case are both treated as having no expiry,
        // and the row is hidden.
        if (expiredAt.isNotBlank() && !expiredAt.equals("null", true)) {
            binding.tvExpiry.visibility = View.VISIBLE
            // take(10) keeps at most the first ten characters, which for an ISO-8601 timestamp is
            // the date part.
            binding.tvExpiry.text = getString(R.string.subscription_expiry, expiredAt.take(10))
        } else {
            binding.tvExpiry.visibility = View.GONE
        }
    }

    private fun setupMenuItems() {
        binding.menuSubscription.setOnClickListener {
            startActivity(Intent(this, SubscriptionActivity::class.java))
        }
        binding.menuUsage.setOnClickListener {
            startActivity(Intent(this, UsageActivity::class.java))
        }
        binding.menuSettings.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        binding.btnLogout.setOnClickListener {
            MaterialAlertDialogBuilder(this)
                .setTitle("退出登录")
                .setMessage("确定要退出当前账号吗？退出后需要重新登录才能使用会员服务。")
                .setNegativeButton("取消", null)
                .setPositiveButton("退出登录") { _, _ -> doLogout() }
                .show()
        }
    }

    private fun doLogout() {
        val token = AccountManager.getToken()
        if (token != null) {
            // The token is read before local state is cleared, and runCatching swallows any
            // failure, so a network error never blocks or crashes logout.
            thread {
                runCatching { ImtApiClient.logout(token) }
            }
        }
        // Local state is cleared right away, without waiting for the server call to finish.
        AccountManager.logout()
        // The token held by TokenBridge is cleared as well, so both stores drop the session.
        TokenBridge.clearToken()
        Toast.makeText(this, "已退出登录", Toast.LENGTH_SHORT).show()
        finish()
    }
}
