/*
 * Shows daily and monthly character usage against the limits from UsageTracker, along with the
 * current plan name. All values are computed again in onCreate and on every onResume, so the
 * screen reflects usage after the user returns to it.
 */
package com.jalnorix.app.account

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.jalnorix.app.databinding.ActivityUsageBinding

class UsageActivity : AppCompatActivity() {

    private lateinit var binding: ActivityUsageBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityUsageBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.setNavigationOnClickListener { finish() }
        // onResume also runs right after onCreate, so the first display is computed twice.
        refreshUsage()
    }

    override fun onResume() {
        super.onResume()
        refreshUsage()
    }

    private fun refreshUsage() {
        val dailyUsed = UsageTracker.getDailyUsed(this)
        val dailyLimit = UsageTracker.getDailyLimit(this)
        val monthlyUsed = UsageTracker.getMonthlyUsed(this)
        val monthlyLimit = UsageTracker.getMonthlyLimit(this)

        // The tracker's fraction is scaled by 100 and truncated, so 0.375 becomes 37.
        binding.progressDaily.progress = (UsageTracker.getDailyProgress(this) * 100).toInt()
        binding.tvDailyUsage.text = "${formatChars(dailyUsed)} / ${formatChars(dailyLimit)}"

        binding.progressMonthly.progress = (UsageTracker.getMonthlyProgress(this) * 100).toInt()
        binding.tvMonthlyUsage.text = "${formatChars(monthlyUsed)} / ${formatChars(monthlyLimit)}"

        val plan = SubscriptionManager.getCurrentPlan(this)
        binding.tvPlanInfo.text = "当前套餐: ${plan.displayName}"
    }

    /**
     * Integer division truncates, so 1,999,999 shows as 1M and 1,500 as 1K; counts below 1,000 are
     * shown exactly.
     */
    private fun formatChars(count: Long): String = when {
        count >= 1_000_000 -> "${count / 1_000_000}M"
        count >= 1_000 -> "${count / 1_000}K"
        else -> count.toString()
    }
}
