/*
 * Hosts the main three-page screen: a ViewPager2 of Web, Discover and Tools fragments tied to a
 * TabLayout with custom tab views, plus a header bar whose title and visibility follow the
 * selected page. onCreate first sends the user to onboarding if it is not complete. It then shows
 * the privacy consent dialog when needed, wires the pager, tabs, header buttons and routing, and
 * starts the update check once consent exists. Route extras from the launching or a new intent
 * either open another activity or switch the pager page. The page order in tabs, HomePagerAdapter
 * and updateHeaderForTab must stay the same, since each maps pages by index alone.
 */
package com.jalnorix.app.home

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.jalnorix.app.R
import com.jalnorix.app.account.AccountManager
import com.jalnorix.app.account.PaywallActivity
import com.jalnorix.app.account.SubscriptionManager
import com.jalnorix.app.compliance.PrivacyConsentManager
import com.jalnorix.app.core.UpdateChecker
import com.jalnorix.app.databinding.ActivityHomeBinding
import com.jalnorix.app.settings.SettingsActivity
import kotlinx.coroutines.launch

/**
 * 首页 Activity
 *
 * 提供底部 3 个 Tab 导航（Web、发现、工具），
 * 使用 ViewPager2 + TabLayout 组合实现。
 *
 * 顶部标题栏根据当前选中的 Tab 动态变化：
 * - Web：显示 Web 标题
 * - 发现：隐藏首页标题栏
 * - 工具：显示「工具」标题
 */
class HomeActivity : AppCompatActivity() {

    /**
     * Assigned only after the onboarding check passes, and before any listener or onResume reads
     * it.
     */
    private lateinit var binding: ActivityHomeBinding

    /** Tab 定义列表（标题资源 + 图标资源） */
    private data class TabDef(val titleRes: Int, val iconRes: Int)

    /**
     * The list order defines page positions: index 0 is Web, 1 Discover, 2 Tools. Its size also
     * sets the adapter item count, the offscreen limit and the bound of the styling loop, so
     * adding a page means extending createFragment and updateHeaderForTab as well.
     */
    private val tabs = listOf(
        TabDef(R.string.tab_web, R.drawable.ic_tab_web),
        TabDef(R.string.tab_discover, R.drawable.ic_tab_discover),
        TabDef(R.string.tab_tools, R.drawable.ic_tab_tools)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 首次启动引导：未完成引导则跳转到 OnboardingActivity
        if (!OnboardingActivity.isComplete(this)) {
            // Finishing and returning before the layout is inflated leaves binding unset. An
            // activity finished inside onCreate goes on to onDestroy without reaching onResume, so
            // updateLoginState never reads the unset binding.
            startActivity(Intent(this, OnboardingActivity::class.java))
            finish()
            return
        }

        binding = ActivityHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // ---- 隐私合规检查 ----
        // 确保用户已同意隐私政策，未同意则无法继续使用
        if (!PrivacyConsentManager.hasConsented(this)) {
            // Setup below runs while the dialog is showing, so onAgreed only starts the update
            // check. Only rejection changes the flow.
            PrivacyConsentManager.showConsentDialog(
                context = this,
                onAccept = { /* 用户同意后正常使用 */ checkForUpdate() },
                onReject = {
                    // 用户拒绝隐私政策则退出应用
                    finishAffinity()
                }
            )
        }

        // ---- ViewPager2 & TabLayout 设置 ----
        binding.viewPager.adapter = HomePagerAdapter(this)
        // 预加载所有 Tab 页面的 Fragment，使切换即时响应
        // 代价是略微增加内存占用（3 个 Fragment）
        binding.viewPager.offscreenPageLimit = tabs.size
        /**
         * The mediator calls this once per page to build its tab. Each tab takes its icon and
         * label from tabs at the same position the adapter uses, and the custom view set here is
         * what styleTab later looks up.
         */
        TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, position ->
            val tabView = layoutInflater.inflate(R.layout.item_home_tab, binding.tabLayout, false)
            tabView.findViewById<android.widget.ImageView>(R.id.tabIcon)
                .setImageResource(tabs[position].iconRes)
            tabView.findViewById<android.widget.TextView>(R.id.tabLabel)
                .setText(tabs[position].titleRes)
            tab.customView = tabView
        }.attach()

        // Tab 选中状态监听
        binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                styleTab(tab, true)
            }
            override fun onTabUnselected(tab: TabLayout.Tab) {
                styleTab(tab, false)
            }
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        // 按当前页初始化所有 Tab 的样式
        for (i in 0 until tabs.size) {
            // The selection listener only reports later changes, so this pass styles the tab of
            // the current page as selected and the rest as unselected. With no restored state,
            // currentItem is 0.
            binding.tabLayout.getTabAt(i)?.let { tab ->
                styleTab(tab, i == binding.viewPager.currentItem)
            }
        }

        // ViewPager 页面切换监听 → 实时更新顶部标题栏内容
        binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            // Swipes, tab taps, route switches and the back button all change the page through the
            // pager, so the header follows whichever page is visible.
            override fun onPageSelected(position: Int) {
                updateHeaderForTab(position)
            }
        })

        // ---- 头部按钮事件 ----
        // 点击头部会员入口 → 跳转会员订阅页面
        binding.cardLogin.setOnClickListener {
            startActivity(Intent(this, PaywallActivity::class.java))
        }

        // 点击头部设置图标 → 跳转设置页面
        binding.btnHeaderSettings.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        // 处理来自分享或其他入口的 Intent (once: a recreated home does not open the route again)
        if (savedInstanceState == null) handleRouteIntent(intent)

        // 同意隐私政策后才检查更新，避免更新对话框盖住同意对话框
        if (PrivacyConsentManager.hasConsented(this)) checkForUpdate()
    }

    /** 后台检查更新，有新版本时提示下载或跳过 */
    private fun checkForUpdate() {
        lifecycleScope.launch {
            // A null result means there is nothing to offer, and the coroutine ends without a
            // dialog. The launch is bound to lifecycleScope, so it is cancelled if the activity is
            // destroyed during the check. The buttons pass this update's URL or version code back
            // to UpdateChecker.
            val update = UpdateChecker.checkForUpdate(this@HomeActivity) ?: return@launch
            MaterialAlertDialogBuilder(this@HomeActivity)
                .setTitle("发现新版本 ${update.versionName}")
                .setMessage(update.changelog)
                .setPositiveButton("下载") { _, _ -> UpdateChecker.openDownload(this@HomeActivity, update.downloadUrl) }
                .setNegativeButton("跳过此版本") { _, _ -> UpdateChecker.skipVersion(this@HomeActivity, update.versionCode) }
                .show()
        }
    }

    /**
     * Because onResume also runs on return from the paywall or settings screens, the label picks
     * up any membership change made there.
     */
    override fun onResume() {
        super.onResume()
        // 每次返回首页时刷新订阅状态显示
        updateLoginState()
    }

    /**
     * 更新顶部头部的订阅状态显示
     *
     * 已订阅高级会员显示 "Pro"，免费用户显示 "Upgrade"
     */
    private fun updateLoginState() {
        val isLoggedIn = AccountManager.isLoggedIn()
        if (isLoggedIn) {
            // The two known levels are matched case-insensitively, so "PRO" shows as "Pro". Any
            // other level is shown with its first letter upper-cased, for example "gold" becomes
            // "Gold". Logged-out users get the same "Upgrade" label as free members.
            var level = AccountManager.getMemberLevel()
            binding.tvLoginLabel.text = when {
                level.lowercase() == "pro" -> "Pro"
                level.lowercase() == "free" -> "Upgrade"
                else -> level.replaceFirstChar { it.uppercase() }
            }
        } else {
            binding.tvLoginLabel.text = "Upgrade"
        }
    }

    /**
     * 设置 Tab 的视觉状态
     */
    private fun styleTab(tab: TabLayout.Tab, selected: Boolean) {
        // Tabs without a custom view are left as they are. Marking the root view selected also
        // marks its child views selected, while the label's bold or normal weight is set
        // explicitly.
        val view = tab.customView ?: return
        view.isSelected = selected
        val label = view.findViewById<android.widget.TextView>(R.id.tabLabel)
        label.setTypeface(null, if (selected) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
    }

    /**
     * 根据当前 Tab 动态更新顶部标题栏内容
     *
     * 每个 Tab 展示不同的标题，发现页隐藏首页标题栏
     */
    private fun updateHeaderForTab(position: Int) {
        // Positions outside 0 to 2 leave the header as it was.
        when (position) {
            0 -> {
                // Web 浏览器 Tab
                binding.headerBar.visibility = View.VISIBLE
                binding.tvHeaderTitle.setText(R.string.home_header_web)
                binding.ivLogo.setImageResource(R.drawable.ic_header_tools)
            }
            1 -> {
                // 发现 Tab - 发现页有自己的完整 Header，隐藏首页 header 避免双 Header 叠加
                binding.headerBar.visibility = View.GONE
            }
            2 -> {
                // 工具 Tab
                binding.headerBar.visibility = View.VISIBLE
                binding.tvHeaderTitle.setText(R.string.tab_tools)
                binding.ivLogo.setImageResource(R.drawable.ic_header_tools)
            }
        }
    }

    /**
     * Each intent delivered to the running activity is routed, whatever the saved state, unlike
     * the launching intent, which onCreate skips on recreation.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleRouteIntent(intent)
    }

    /**
     * 处理来自分享或其他入口的 Intent
     *
     * 支持的 route 值：
     * - "global_translate" — 跳转全局翻译页
     * - "image_translate"  — 跳转图片翻译页（附带 "open_camera" 标记）
     * - "settings"         — 跳转设置页
     * - "home"             — 切换到首页 Tab
     * - "text_translate"   — 跳转文字翻译页（带入分享的文本和目标语言）
     */
    private fun handleRouteIntent(intent: Intent?) {
        // A missing intent or a missing "route" extra gives null and falls to the else branch, so
        // nothing happens. The when expression takes the first branch that matches, reading from
        // the top.
        when (val route = intent?.getStringExtra("route")) {
            "global_translate" -> {
                startActivity(Intent(this, ScreenTranslateActivity::class.java))
            }
            "image_translate" -> {
                // 图片翻译为付费功能
                SubscriptionManager.requireFeature(
                    context = this,
                    feature = SubscriptionManager.Feature.IMAGE_TRANSLATE,
                    onGranted = {
                        val imageIntent = Intent(this, ImageTranslateActivity::class.java)
                        imageIntent.putExtra("open_camera", true)
                        startActivity(imageIntent)
                    },
                    onDenied = {
                        PaywallActivity.launch(this, SubscriptionManager.Feature.IMAGE_TRANSLATE)
                    }
                )
            }
            "text_translate" -> {
                // 分享导入：将分享的文本和目标语言带入文字翻译页
                var sharedText = intent?.getStringExtra("shared_text") ?: ""
                // The limit is checked on string length in UTF-16 chars. 200,000 passes, while
                // 200,001 shows the toast and opens nothing. A missing shared_text extra becomes
                // an empty string and is still forwarded, and target_lang is copied only when
                // present.
                if (sharedText.length > MAX_SHARED_TEXT_CHARS) {
                    android.widget.Toast.makeText(this, "分享文本过长，最多支持 200,000 个字符", android.widget.Toast.LENGTH_LONG).show()
                } else {
                    val textIntent = Intent(this, TextTranslateActivity::class.java)
                    textIntent.putExtra("text", sharedText)
                    intent?.getStringExtra("target_lang")?.let {
                        textIntent.putExtra("target_lang", it)
                    }
                    startActivity(textIntent)
                }
            }
            "settings" -> {
                startActivity(Intent(this, SettingsActivity::class.java))
            }
            "home", "discover", "global_translate", "image_translate", "doc_translate", "text_translate", "favorites", "settings" -> {
                // For example, "discover" gives page 1 and "favorites" page 0. The else return
                // only leaves the method. Passing false jumps without a scroll animation, and
                // onPageSelected then updates the header.
                val targetTab = when (route) {
                    "home", "favorites" -> 0
                    "discover" -> 1
                    "global_translate", "image_translate", "doc_translate", "text_translate", "settings" -> 2
                    else -> return
                }
                binding.viewPager.setCurrentItem(targetTab, false)
            }
            else -> return
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // 非首个 Tab 时先回到首个 Tab，否则将应用退到后台
        if (binding.viewPager.currentItem != 0) {
            // The property setter scrolls with animation, and onPageSelected then restores the Web
            // header. moveTaskToBack keeps this activity alive instead of finishing it, so its
            // pages remain when the user comes back.
            binding.viewPager.currentItem = 0
        } else {
            moveTaskToBack(true)
        }
    }

    private companion object {
        /**
         * The toast text states the same 200,000 figure, so changing one means changing the other.
         */
        const val MAX_SHARED_TEXT_CHARS = 200_000
    }

    /**
     * ViewPager2 FragmentStateAdapter
     * 管理 3 个 Tab 对应的 Fragment 实例。
     */
    private inner class HomePagerAdapter(activity: AppCompatActivity) : FragmentStateAdapter(activity) {
        override fun getItemCount(): Int = tabs.size

        /**
         * Positions map to fragments in the same order as tabs, so the tab at index 1 shows
         * DiscoverFragment.
         */
        override fun createFragment(position: Int): Fragment {
            return when (position) {
                0 -> HomeFragment()
                1 -> DiscoverFragment()
                2 -> ToolsetFragment()
                else -> HomeFragment()
            }
        }
    }
}
