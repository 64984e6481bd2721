package com.jalnorix.app.settings

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.jalnorix.app.account.AccountManager
import com.jalnorix.app.account.ImtApiClient
import com.jalnorix.app.account.LoginActivity
import com.jalnorix.app.databinding.ActivityRewardsBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * 奖励中心：新手任务与奖励概览，完成的任务可领取奖励；加载失败时可重试。
 */
class RewardsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityRewardsBinding
    private var loadJob: Job? = null
    private var claimJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 任务按账号记录，未登录时先去登录
        if (!AccountManager.isLoggedIn()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        binding = ActivityRewardsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.btnRetry.setOnClickListener { loadTasks() }
        loadTasks()
    }

    private fun loadTasks() {
        val token = AccountManager.getToken() ?: return
        binding.progressBar.visibility = View.VISIBLE
        binding.btnRetry.visibility = View.GONE
        binding.tvStatus.visibility = View.VISIBLE
        binding.tvStatus.text = "加载中…"
        loadJob?.cancel()
        loadJob = lifecycleScope.launch {
            try {
                val state = withContext(Dispatchers.IO) {
                    RewardsProtocol.parse(ImtApiClient.fetchNoviceTasks(token))
                }
                ensureActive()
                // 登出/切换账号后迟到的结果不再显示
                if (token != AccountManager.getToken()) return@launch
                binding.progressBar.visibility = View.GONE
                showState(state)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                binding.progressBar.visibility = View.GONE
                binding.tvStatus.text = e.message?.takeIf { it.startsWith("加载奖励中心失败") }
                    ?: "加载奖励中心失败，请检查网络后重试"
                binding.btnRetry.visibility = View.VISIBLE
            }
        }
    }

    private fun showState(state: RewardsState) {
        binding.overviewContainer.removeAllViews()
        state.overview.forEach { item ->
            binding.overviewContainer.addView(text(
                "${RewardsProtocol.rewardTypeName(item.type)}：已领取 ${item.completedAmount} / ${item.totalAmount}", 14f
            ))
        }
        binding.tasksContainer.removeAllViews()
        state.tasks.forEach { task -> binding.tasksContainer.addView(taskRow(task)) }
        if (state.tasks.isEmpty()) {
            binding.tvStatus.text = "暂无新手任务"
        } else {
            binding.tvStatus.visibility = View.GONE
        }
    }

    private fun taskRow(task: RewardTask): View {
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, 16, 0, 16)
        }
        row.addView(text(RewardsProtocol.taskTitle(task), 16f))
        if (task.description.isNotBlank()) row.addView(text(task.description, 13f))
        row.addView(text(task.rewards.joinToString("，") {
            "${RewardsProtocol.rewardTypeName(it.type)} +${it.amount}"
        }, 13f))
        val button = MaterialButton(this)
        when {
            task.taken -> button.text = "已领取"
            task.canClaim -> button.text = "领取"
            !task.completed -> button.text = "未完成"
            else -> button.text = "不可领取"
        }
        button.isEnabled = task.canClaim
        button.setOnClickListener { claim(task, button) }
        row.addView(button)
        return row
    }

    private fun claim(task: RewardTask, button: MaterialButton) {
        val token = AccountManager.getToken() ?: return
        // Stays disabled while the request runs, so repeated taps do not claim twice.
        button.isEnabled = false
        claimJob?.cancel()
        claimJob = lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    ImtApiClient.takeNoviceTaskReward(task.key, token)
                }
                ensureActive()
                if (token != AccountManager.getToken()) return@launch
                Toast.makeText(this@RewardsActivity, "领取成功", Toast.LENGTH_SHORT).show()
                loadTasks()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // 失败后按钮恢复，可再次领取
                button.isEnabled = true
                Toast.makeText(
                    this@RewardsActivity,
                    e.message?.takeIf { it.startsWith("领取奖励失败") } ?: "领取奖励失败，请稍后重试",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    private fun text(value: String, size: Float) = TextView(this).apply {
        text = value
        textSize = size
    }

    override fun onDestroy() {
        loadJob?.cancel()
        claimJob?.cancel()
        loadJob = null
        claimJob = null
        super.onDestroy()
    }
}
