/*
 * Shows the subscription purchase screen with two plan buttons and one action button that buys the
 * highlighted plan. Tapping a plan button goes through selectPlan, which restyles both buttons and
 * sets the action button's label, enabled state and hint by comparing the plan with currentPlan.
 * The action button goes through startPurchase, which creates an order on the IO dispatcher and
 * opens the returned link in BrowserActivity if BrowserUrlPolicy accepts it. onResume re-fetches
 * user info and re-runs selectPlan, so currentPlan must be set before the first selectPlan call.
 * The two stored jobs let a new launch cancel the previous one and let onDestroy cancel both.
 */
package com.jalnorix.app.account

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import com.jalnorix.app.R
import com.jalnorix.app.browser.BrowserActivity
import com.jalnorix.app.browser.BrowserUrlPolicy
import com.jalnorix.app.databinding.ActivityPaywallBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * 订阅层级购买页。
 * 点击按钮创建订单 → 在 BrowserActivity 中打开返回的订单链接。
 */
class PaywallActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPaywallBinding
    /**
     * The plan that is highlighted and that the action button buys; it starts as the yearly plan.
     */
    private var selectedPlan = SubscriptionManager.Plan.PRO_YEARLY
    /**
     * Read by every selectPlan call, so it is assigned in onCreate before the first selectPlan
     * call and reassigned after a successful refresh.
     */
    private lateinit var currentPlan: SubscriptionManager.Plan
    private var refreshJob: Job? = null
    private var orderJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.statusBarColor = Color.parseColor("#E8F4FF")
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = true

        binding = ActivityPaywallBinding.inflate(layoutInflater)
        setContentView(binding.root)

        currentPlan = SubscriptionManager.getCurrentPlan(this)
        if (currentPlan == SubscriptionManager.Plan.PRO_YEARLY) {
            selectedPlan = currentPlan
        }

        // 如果从某个 Pro 功能触发，显示对应功能名
        val featureName = intent.getStringExtra(EXTRA_FEATURE)
        // A missing or unknown feature name becomes null, because valueOf throws and the exception
        // is caught, so the default title and description stay.
        val feature = featureName?.let {
            try { SubscriptionManager.Feature.valueOf(it) } catch (_: Exception) { null }
        }
        if (feature != null) {
            binding.tvPaywallTitle.text = getString(R.string.paywall_unlock_feature, feature.displayName)
            binding.tvPaywallDesc.text = getString(R.string.paywall_upgrade_for_feature, feature.displayName)
        }

        binding.btnClose.setOnClickListener { finish() }

        binding.btnSubscribePro.setOnClickListener {
            selectPlan(SubscriptionManager.Plan.PRO)
        }

        binding.btnSubscribeYearly.setOnClickListener {
            selectPlan(SubscriptionManager.Plan.PRO_YEARLY)
        }

        binding.btnStartTrial.setOnClickListener {
            startPurchase(selectedPlan)
        }

        // Applies the initial highlight and button state; it relies on currentPlan having been set
        // above.
        selectPlan(selectedPlan)
    }

    private fun selectPlan(plan: SubscriptionManager.Plan) {
        selectedPlan = plan
        // The selected button gets the primary stroke at width 3, and the other button gets the
        // border colour at width 2.
        val primary = Color.parseColor("#7977DE")
        val border = Color.parseColor("#D9D8EF")
        binding.btnSubscribePro.strokeColor = ColorStateList.valueOf(
            if (plan == SubscriptionManager.Plan.PRO) primary else border
        )
        binding.btnSubscribePro.strokeWidth = if (plan == SubscriptionManager.Plan.PRO) 3 else 2
        binding.btnSubscribeYearly.strokeColor = ColorStateList.valueOf(
            if (plan == SubscriptionManager.Plan.PRO_YEARLY) primary else border
        )
        binding.btnSubscribeYearly.strokeWidth = if (plan == SubscriptionManager.Plan.PRO_YEARLY) 3 else 2

        // The branch order decides the result: the same plan is checked first, then any plan below
        // the current level, so the upgrade and switch cases apply only when the current level is
        // not higher than the chosen plan's level.
        if (currentPlan == plan) {
            binding.btnStartTrial.setText(R.string.paywall_current_plan)
            binding.btnStartTrial.isEnabled = false
            binding.tvRenewalHint.text = getString(R.string.paywall_using_plan, plan.displayName)
            return
        }

        if (currentPlan.level > plan.level) {
            binding.btnStartTrial.setText(R.string.paywall_included)
            binding.btnStartTrial.isEnabled = false
            binding.tvRenewalHint.setText(R.string.paywall_all_pro_included)
        } else if (currentPlan == SubscriptionManager.Plan.PRO && plan == SubscriptionManager.Plan.PRO_YEARLY) {
            binding.btnStartTrial.setText(R.string.paywall_upgrade_yearly)
            binding.btnStartTrial.isEnabled = true
            binding.tvRenewalHint.setText(R.string.paywall_yearly_price)
        } else if (currentPlan == SubscriptionManager.Plan.PRO_YEARLY && plan == SubscriptionManager.Plan.PRO) {
            binding.btnStartTrial.setText(R.string.paywall_switch_monthly)
            binding.btnStartTrial.isEnabled = true
            binding.tvRenewalHint.setText(R.string.paywall_monthly_price)
        } else if (plan == SubscriptionManager.Plan.PRO_YEARLY) {
            binding.btnStartTrial.setText(R.string.paywall_trial_button)
            binding.btnStartTrial.isEnabled = true
            binding.tvRenewalHint.setText(R.string.paywall_trial_terms)
        } else {
            binding.btnStartTrial.setText(R.string.paywall_subscribe_monthly)
            binding.btnStartTrial.isEnabled = true
            binding.tvRenewalHint.setText(R.string.paywall_monthly_price)
        }
    }

    override fun onResume() {
        super.onResume()
        // With no token, no refresh runs and the plan read in onCreate stays.
        val token = AccountManager.getToken() ?: return
        // Only the latest refresh may apply its result, so an older one still running is
        // cancelled.
        refreshJob?.cancel()
        refreshJob = lifecycleScope.launch {
            // 在 IO 线程拉取用户信息，失败时为 null；写回成功后刷新当前方案
            val fetched = withContext(Dispatchers.IO) {
                // Any failure of the fetch becomes null, which leaves currentPlan unchanged.
                runCatching { ImtApiClient.fetchUserInfo(token) }.getOrNull()
            }
            // Stops here if the job was cancelled during the fetch, so a stale result never
            // touches the views.
            ensureActive()
            // The user info is written back under the same token it was fetched with, and the plan
            // is re-read only if that write succeeds.
            if (fetched != null && AccountManager.updateUserInfoForSession(token, fetched)) {
                currentPlan = SubscriptionManager.getCurrentPlan(this@PaywallActivity)
                // Re-applies the current selection so the button text and hint reflect the
                // refreshed plan.
                selectPlan(selectedPlan)
            }
        }
    }

    /**
     * 创建订单并跳转到 BrowserActivity。
     */
    private fun startPurchase(plan: SubscriptionManager.Plan) {
        // A user who is not logged in is sent to login, and no order is created.
        if (!AccountManager.isLoggedIn()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            startActivity(Intent(this, LoginActivity::class.java))
            return
        }
        val token = AccountManager.getToken() ?: return

        // Disabled to stop duplicate orders while the request is pending; it is re-enabled after a
        // result or a failure.
        binding.btnStartTrial.isEnabled = false
        Toast.makeText(this, "正在创建订单…", Toast.LENGTH_SHORT).show()

        orderJob?.cancel()
        orderJob = lifecycleScope.launch {
            try {
                val url = withContext(Dispatchers.IO) {
                    ImtApiClient.createOrder(plan.id, token)
                }
                ensureActive()
                // 用户登出/切换后结果迟到——不能再跳支付链接
                if (token != AccountManager.getToken()) return@launch
                binding.btnStartTrial.isEnabled = true
                // Only a URL that the policy returns as a web URL is opened; otherwise the same
                // failure toast as an exception is shown.
                val webUrl = BrowserUrlPolicy.webUrlOrNull(url)
                if (webUrl != null) {
                    startActivity(
                        Intent(this@PaywallActivity, BrowserActivity::class.java)
                            .putExtra("url", webUrl)
                    )
                } else {
                    Toast.makeText(this@PaywallActivity, "创建订单失败", Toast.LENGTH_SHORT).show()
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine ends quietly instead of showing the
                // failure toast.
                throw e
            } catch (_: Exception) {
                binding.btnStartTrial.isEnabled = true
                Toast.makeText(this@PaywallActivity, "创建订单失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onDestroy() {
        // Cancelling both jobs keeps late results from touching the binding or starting activities
        // after destroy.
        refreshJob?.cancel()
        orderJob?.cancel()
        refreshJob = null
        orderJob = null
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_FEATURE = "feature_name"

        /**
         * The feature is passed by its enum name, which onCreate turns back into a value with
         * valueOf.
         */
        fun launch(context: Context, feature: SubscriptionManager.Feature? = null) {
            val intent = Intent(context, PaywallActivity::class.java)
            if (feature != null) {
                intent.putExtra(EXTRA_FEATURE, feature.name)
            }
            context.startActivity(intent)
        }
    }
}
