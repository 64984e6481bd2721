/*
 * Builds the settings screen: each setup method called from onCreate wires one group of rows and
 * switches, while onResume re-reads account state, notification and default-browser state, and any
 * pending overlay-permission result, since those can change while another screen is in front. The
 * switches and rows that start background work (favorites cloud sync, the rewards eligibility
 * fetch, and web-input translation through the browser extension) each pair a generation counter
 * with a check on the result. That way a result from a superseded request, or one arriving after
 * onDestroy, is dropped. Boolean updating flags let the code set a switch programmatically without
 * its listener treating the write as a user toggle. Preferences are split between the "settings"
 * and "translate_settings" SharedPreferences files.
 */
package com.jalnorix.app.settings

import android.app.role.RoleManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope

import com.jalnorix.app.databinding.ActivitySettingsBinding
import com.jalnorix.app.account.AccountManager
import com.jalnorix.app.account.ImtApiClient
import com.jalnorix.app.account.LoginActivity
import com.jalnorix.app.account.PaywallActivity
import com.jalnorix.app.account.ProfileActivity
import com.jalnorix.app.account.SubscriptionManager
import com.jalnorix.app.browser.BrowserActivity
import com.jalnorix.app.engine.ExtensionManager
import com.jalnorix.app.engine.GeckoEngineProvider
import com.jalnorix.app.engine.NativeMessagingBridge
import com.jalnorix.app.export.ExportActivity
import com.jalnorix.app.home.CustomEngineActivity
import com.jalnorix.app.home.GlossaryActivity
import com.jalnorix.app.home.HomepageSettingsActivity
import com.jalnorix.app.home.TranslateRulesActivity
import com.jalnorix.app.R
import com.jalnorix.app.service.ClipboardTranslateService
import com.jalnorix.app.service.FloatingBubbleService
import com.jalnorix.app.sync.SyncManager
import com.jalnorix.app.sync.SyncWorker
import com.jalnorix.app.translate.TranslationPreferences
import com.jalnorix.app.translate.engine.EngineCredentialStore
import com.jalnorix.app.translate.engine.EngineRegistry

import org.json.JSONObject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any setup method runs; every other method reads views through
     * it, so none may run earlier.
     */
    private lateinit var binding: ActivitySettingsBinding

    /**
     * Bumped on each enable and disable of favorites sync and in onDestroy; a sync coroutine shows
     * its toast only if the value it captured still matches.
     */
    private var favSyncGeneration = 0
    private var favSyncJob: Job? = null
    /**
     * Bumped on each rewards refresh and in onDestroy; a fetch applies its result only if its
     * captured value is still current.
     */
    private var rewardsEligibilityGeneration = 0
    private var rewardsEligibilityJob: Job? = null
    /**
     * Identifies the one web-input request still allowed to touch the switch; success, restore and
     * onDestroy each bump it, so late extension replies and the 10-second timeout become no-ops.
     */
    private var webInputRequestGeneration = 0
    /**
     * Set when the overlay-permission screen is opened; onResume consumes it once to sync the
     * bubble switch with the real permission.
     */
    private var waitingForOverlayPermission = false
    /**
     * The updating flags are raised around programmatic isChecked writes so the matching listener
     * returns early instead of acting on them.
     */
    private var updatingFavSyncSwitch = false
    private var updatingClipboardSwitch = false
    private var updatingWebInputSwitch = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnGoBack.setOnClickListener { finish() }

        // The setup calls only wire listeners and initial values; account and system state are
        // filled in by onResume, which runs after onCreate.
        setupUserCard()
        setupGuide()
        setupUiSettings()
        setupGeneral()
        setupFavSync()
        setupTranslation()
        setupAssistiveTranslation()
        setupOther()
        setupSocial()
        setupVersion()
        setupLogout()
    }

    override fun onResume() {
        super.onResume()
        // Both refreshes run on every resume because login, logout, notification permission and
        // the default-browser role can all change in other screens.
        refreshUserState()
        refreshSystemSettingStates()

        // 从系统设置返回后，用户可能已手动授予/撤销悬浮窗权限，必须与真实状态同步。
        if (waitingForOverlayPermission) {
            // Cleared first so a later resume does not repeat this block.
            waitingForOverlayPermission = false
            if (Settings.canDrawOverlays(this)) {
                getSharedPreferences("translate_settings", MODE_PRIVATE)
                    .edit().putBoolean("float_ball_enabled", true).apply()
                // If the switch was off, this write also fires its listener, which with the
                // permission now granted writes the same preference and starts the service.
                binding.switchFloatingBubble.isChecked = true
                FloatingBubbleService.start(this)
            } else {
                // If the switch was on, this write also fires the listener with false, which
                // persists false and stops the service.
                binding.switchFloatingBubble.isChecked = false
                Toast.makeText(this, "未授予悬浮窗权限", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun refreshSystemSettingStates() {
        // These switches only mirror system state; changing that state is done through the system
        // screens opened from the matching rows in setupGeneral.
        binding.switchNotification.isChecked =
            NotificationManagerCompat.from(this).areNotificationsEnabled()
        binding.switchDefaultBrowser.isChecked =
            getSystemService(RoleManager::class.java)
                .isRoleHeld(RoleManager.ROLE_BROWSER)
    }

    private fun setupUserCard() {
        // Shared by the card and the login button; the login check runs at click time, so a
        // session change after setup is respected.
        val openAccount = View.OnClickListener {
            if (AccountManager.isLoggedIn()) {
                startActivity(Intent(this, ProfileActivity::class.java))
            } else {
                startActivity(Intent(this, LoginActivity::class.java))
            }
        }
        binding.cardUser.setOnClickListener(openAccount)
        binding.btnLogin.setOnClickListener(openAccount)
        binding.btnUpgrade.setOnClickListener {
            startActivity(Intent(this, PaywallActivity::class.java))
        }
    }

    private fun refreshUserState() {
        val loggedIn = AccountManager.isLoggedIn()
        if (!loggedIn) {
            binding.layoutNoLogin.visibility = View.VISIBLE
            binding.layoutFreeUser.visibility = View.GONE
            binding.layoutProUser.visibility = View.GONE
            binding.tvUserName.setText(R.string.settings_not_logged_in)
            binding.cardLogout.visibility = View.GONE
        } else {
            val level = AccountManager.getMemberLevel()
            val username = AccountManager.getUsername()
            // An empty username falls back to the email, so the name line is not blank for
            // accounts without a username.
            val displayName = if (username.isEmpty()) AccountManager.getEmail() else username
            binding.tvUserName.text = displayName
            binding.cardLogout.visibility = View.VISIBLE

            // Only the exact level "free" gets the free layout; any other level string, including
            // an unknown one, is shown as a paid tier.
            if (level == "free") {
                binding.layoutNoLogin.visibility = View.GONE
                binding.layoutFreeUser.visibility = View.VISIBLE
                binding.layoutProUser.visibility = View.GONE
            } else {
                binding.layoutNoLogin.visibility = View.GONE
                binding.layoutFreeUser.visibility = View.GONE
                binding.layoutProUser.visibility = View.VISIBLE
                binding.tvProLevel.text = "Pro"
                binding.tvProType.text = formatMemberLevel(level)
            }
        }
        // Runs on every refresh, including right after logout, so the rewards row hides as soon as
        // the token is gone.
        refreshRewardsEligibility()
    }

    private fun refreshRewardsEligibility() {
        val token = AccountManager.getToken()
        // Bumping before cancelling marks any earlier fetch as stale even if it still finishes.
        val generation = ++rewardsEligibilityGeneration
        rewardsEligibilityJob?.cancel()
        // Shown to a signed-in user until the fetched tasks say otherwise.
        binding.rowNewUserTask.isVisible = token != null
        if (token == null) return
        rewardsEligibilityJob = lifecycleScope.launch {
            // The network call and the parse run on the IO dispatcher; an exception from either
            // becomes null.
            val eligibility = withContext(Dispatchers.IO) {
                runCatching {
                    val response = ImtApiClient.fetchNoviceTasks(token)
                    RewardsProtocol.parse(response)
                }.getOrNull()
            }
            // The result is applied only if no newer refresh started, the same token is still
            // signed in (a logout or account switch in between discards it), the activity is alive
            // and parsing succeeded.
            if (generation == rewardsEligibilityGeneration &&
                AccountManager.getToken() == token &&
                !isFinishing && !isDestroyed && eligibility != null
            ) {
                // A user with no novice tasks is not eligible; a failed fetch leaves the row as is.
                binding.rowNewUserTask.isVisible = eligibility.tasks.isNotEmpty()
            }
        }
    }

    /**
     * Maps stored level codes to display labels; a code not listed, for example "pro_team", is
     * shown unchanged.
     */
    private fun formatMemberLevel(level: String): String = when (level) {
        "free" -> getString(R.string.settings_free)
        "trial" -> getString(R.string.settings_trial)
        "pro" -> getString(R.string.settings_pro_month)
        "pro_year" -> getString(R.string.settings_pro_year)
        "premium" -> "Premium"
        else -> level
    }

    private fun setupGuide() {
        binding.cardGuide.setOnClickListener {
            val intent = Intent(this, BrowserActivity::class.java)
            intent.putExtra("url", "https://site.example/docs/usage/")
            startActivity(intent)
        }
    }

    private fun setupUiSettings() {
        binding.rowUiSettings.setOnClickListener {
            startActivity(Intent(this, HomepageSettingsActivity::class.java))
        }
    }

    private fun setupGeneral() {
        // Same routing as the user card: profile when signed in, login otherwise.
        binding.rowUserInfo.setOnClickListener {
            if (AccountManager.isLoggedIn()) {
                startActivity(Intent(this, ProfileActivity::class.java))
            } else {
                startActivity(Intent(this, LoginActivity::class.java))
            }
        }

        // Default browser — open the system default-apps settings
        binding.rowDefaultBrowser.setOnClickListener {
            // Starting a settings intent throws if no activity handles it; the toast then tells
            // the user to change it in system settings.
            try {
                startActivity(Intent(android.provider.Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS))
            } catch (e: Exception) {
                Toast.makeText(this, "请在系统设置中修改默认浏览器", Toast.LENGTH_SHORT).show()
            }
        }

        binding.rowNotification.setOnClickListener {
            try {
                // EXTRA_APP_PACKAGE scopes the system screen to this app's notification settings.
                val intent = Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, packageName)
                startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(this, "请在系统设置中管理通知", Toast.LENGTH_SHORT).show()
            }
        }

        // Starts visible; refreshRewardsEligibility in onResume then recomputes it from the token
        // and the fetched tasks.
        binding.rowNewUserTask.isVisible = true
        binding.rowNewUserTask.setOnClickListener {
            startActivity(Intent(this, RewardsActivity::class.java))
        }
    }

    private fun setupFavSync() {
        // Favorites sync is stored as fav_cloud_sync in the same "settings" file the web-input
        // switch uses.
        val prefs = getSharedPreferences("settings", MODE_PRIVATE)
        binding.switchFavSync.isChecked = prefs.getBoolean("fav_cloud_sync", false)
        binding.switchFavSync.setOnCheckedChangeListener { _, isChecked ->
            if (updatingFavSyncSwitch) return@setOnCheckedChangeListener
            // Enabling needs a signed-in account; otherwise the switch is reverted under the guard
            // flag, the preference is forced false and any scheduled sync is cancelled.
            if (isChecked && !AccountManager.isLoggedIn()) {
                updatingFavSyncSwitch = true
                binding.switchFavSync.isChecked = false
                updatingFavSyncSwitch = false
                prefs.edit().putBoolean("fav_cloud_sync", false).apply()
                SyncWorker.cancelSync(this)
                Toast.makeText(this, "请先登录后开启收藏夹同步", Toast.LENGTH_SHORT).show()
                return@setOnCheckedChangeListener
            }
            // Written before any sync starts so the coroutine's later check sees the current
            // choice.
            prefs.edit().putBoolean("fav_cloud_sync", isChecked).apply()
            Toast.makeText(this, if (isChecked) "收藏夹同步已开启" else "收藏夹同步已关闭", Toast.LENGTH_SHORT).show()
            if (isChecked) {
                // Periodic background sync is scheduled, then an immediate pull-then-push runs in
                // the activity's lifecycle scope.
                SyncWorker.enqueuePeriodicSync(this)
                favSyncJob?.cancel()
                val generation = ++favSyncGeneration
                favSyncJob = lifecycleScope.launch {
                    // The pull finishes before the push starts; each returns its own success flag.
                    val pulled = SyncManager.syncFromCloud(this@SettingsActivity)
                    val pushed = SyncManager.syncToCloud(this@SettingsActivity)
                    // The toast is skipped if the user toggled again or turned sync off meanwhile.
                    // Example: both calls succeed gives the full-success message, while exactly
                    // one success gives the partial message.
                    if (generation == favSyncGeneration && prefs.getBoolean("fav_cloud_sync", false)) {
                        val message = when {
                            pulled && pushed -> "云同步完成"
                            !pulled && !pushed -> "云同步失败，请稍后重试"
                            else -> "部分同步完成，请稍后重试"
                        }
                        Toast.makeText(this@SettingsActivity, message, Toast.LENGTH_SHORT).show()
                    }
                }
            } else {
                // Bumping the generation suppresses the toast of a sync already in flight,
                // alongside cancelling its job and the periodic work.
                favSyncGeneration++
                favSyncJob?.cancel()
                favSyncJob = null
                SyncWorker.cancelSync(this)
            }
        }
    }

    private fun setupTranslation() {
        binding.rowEngine.setOnClickListener { startActivity(Intent(this, TranslationServicesActivity::class.java)) }

        binding.rowCustomEngine.setOnClickListener {
            // Custom engines and the glossary go through SubscriptionManager.requireFeature, which
            // decides whether the lambda that opens the screen runs.
            com.jalnorix.app.account.SubscriptionManager.requireFeature(
                this, com.jalnorix.app.account.SubscriptionManager.Feature.CUSTOM_API
            ) { startActivity(Intent(this, CustomEngineActivity::class.java)) }
        }

        binding.rowTranslateSettings.setOnClickListener {
            // Translation settings are the extension's own options page rather than a native
            // screen.
            openExtensionOptions()
        }

        binding.rowTranslateRules.setOnClickListener {
            startActivity(Intent(this, TranslateRulesActivity::class.java))
        }

        binding.rowGlossary.setOnClickListener {
            com.jalnorix.app.account.SubscriptionManager.requireFeature(
                this, com.jalnorix.app.account.SubscriptionManager.Feature.GLOSSARY
            ) { startActivity(Intent(this, GlossaryActivity::class.java)) }
        }

        binding.rowExport.setOnClickListener { ExportActivity.launch(this) }

        // 网页输入框翻译开关
        val settingsPrefs = getSharedPreferences("settings", MODE_PRIVATE)
        // The switch starts from the last value the extension confirmed, because the preference is
        // written only after a successful reply.
        val webTranslateEnabled = settingsPrefs.getBoolean("web_input_translate", false)
        binding.switchWebInputTs.isChecked = webTranslateEnabled
        binding.switchWebInputTs.setOnCheckedChangeListener { _, isChecked ->
            if (updatingWebInputSwitch) return@setOnCheckedChangeListener
            // The value to restore on failure comes from preferences, the last confirmed state,
            // not from the switch.
            val previousValue = settingsPrefs.getBoolean("web_input_translate", false)
            val requestId = ++webInputRequestGeneration
            // Disabled while a request is pending, so the user can have at most one toggle in
            // flight.
            binding.switchWebInputTs.isEnabled = false
            // Timeout after 10 s: if this request is still current, the switch returns to
            // previousValue; after a success or an earlier restore the id no longer matches and
            // nothing happens.
            binding.switchWebInputTs.postDelayed({
                restoreWebInputSwitch(
                    requestId,
                    previousValue,
                    "翻译插件启动超时，请打开网页后重试"
                )
            }, 10_000L)
            // Send to extension via NativeMessagingBridge — wait for extension to be ready
            GeckoEngineProvider.initialize(applicationContext)
            // Sending waits for the extensions to load and then for the native messaging port to
            // connect; either may finish after the request went stale, hence the id check inside.
            GeckoEngineProvider.ensureExtensionsLoaded {
                NativeMessagingBridge.onceConnected {
                    if (requestId != webInputRequestGeneration) return@onceConnected
                    // The payload is a JSON object whose only field, value, carries the requested
                    // on or off state.
                    val data = JSONObject().put("value", isChecked)
                    val sent = NativeMessagingBridge.sendToExtension(
                        "setWebViewInputTranslationDotEnabled",
                        data
                    ) { response ->
                        runOnUiThread {
                            if (requestId != webInputRequestGeneration ||
                                isFinishing || isDestroyed
                            ) return@runOnUiThread
                            // A reply counts as applied only if it has no error key and its result
                            // field is true; a missing result reads as false.
                            val applied = !response.has("error") &&
                                response.optBoolean("result", false)
                            if (applied) {
                                // Bumping the id first makes the pending timeout stale, so it
                                // cannot revert a confirmed change.
                                webInputRequestGeneration++
                                settingsPrefs.edit().putBoolean("web_input_translate", isChecked).apply()
                                binding.switchWebInputTs.isEnabled = true
                            } else {
                                restoreWebInputSwitch(
                                    requestId,
                                    previousValue,
                                    "网页输入框翻译设置失败，请打开网页后重试"
                                )
                            }
                        }
                    }
                    // When sendToExtension reports false the switch is restored at once instead of
                    // waiting for the timeout.
                    if (!sent) {
                        runOnUiThread {
                            restoreWebInputSwitch(
                                requestId,
                                previousValue,
                                "翻译插件尚未就绪，请稍后重试"
                            )
                        }
                    }
                }
            }
            // No toast here — wait for extension callback result
        }
    }

    /**
     * Reverts the web-input switch for a failed or timed-out request. Example: request 5 times
     * out, the generation goes from 5 to 6 and the switch is reset; a reply for request 5 that
     * arrives later fails the check in its callback and is ignored.
     */
    private fun restoreWebInputSwitch(
        requestId: Int,
        value: Boolean,
        message: String
    ) {
        if (requestId != webInputRequestGeneration ||
            isFinishing || isDestroyed
        ) return
        // Bumped before touching the switch so every other path holding this requestId (timeout,
        // reply, send failure) becomes a no-op.
        webInputRequestGeneration++
        updatingWebInputSwitch = true
        // The guard flag keeps this write from starting a new request through the listener.
        binding.switchWebInputTs.isChecked = value
        updatingWebInputSwitch = false
        binding.switchWebInputTs.isEnabled = true
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    private fun setupAssistiveTranslation() {
        // Clipboard and bubble state live in translate_settings, which onResume and the permission
        // callback also write.
        val prefs = getSharedPreferences("translate_settings", MODE_PRIVATE)
        binding.switchClipboardTranslate.isChecked = prefs.getBoolean("clipboard_enabled", false)
        // Shown on only when the preference is set and the overlay permission is currently
        // granted, since the user can revoke it in system settings.
        binding.switchFloatingBubble.isChecked =
            prefs.getBoolean("float_ball_enabled", false) && Settings.canDrawOverlays(this)

        binding.switchClipboardTranslate.setOnCheckedChangeListener { _, isChecked ->
            if (updatingClipboardSwitch) return@setOnCheckedChangeListener
            // Notification permission is checked only on Android 13 (TIRAMISU) and later; on older
            // versions the toggle applies directly.
            if (isChecked &&
                android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_GRANTED
            ) {
                // 权限请求期间保持关闭，授权结果回来后再写入。
                prefs.edit().putBoolean("clipboard_enabled", false).apply()
                updatingClipboardSwitch = true
                binding.switchClipboardTranslate.isChecked = false
                updatingClipboardSwitch = false
                // The final switch state and preference are written by the
                // notificationPermissionLauncher callback.
                notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                return@setOnCheckedChangeListener
            }
            prefs.edit().putBoolean("clipboard_enabled", isChecked).apply()
            if (isChecked) {
                ClipboardTranslateService.start(this)
            } else {
                ClipboardTranslateService.stop(this)
            }
        }

        // This listener has no guard flag, so its own programmatic writes re-enter it.
        binding.switchFloatingBubble.setOnCheckedChangeListener { _, isChecked ->
            if (!isChecked) {
                prefs.edit().putBoolean("float_ball_enabled", false).apply()
                FloatingBubbleService.stop(this)
                return@setOnCheckedChangeListener
            }
            if (!Settings.canDrawOverlays(this)) {
                // 未授权 → 写入 false，等用户授权返回后 onResume 再写入 true
                prefs.edit().putBoolean("float_ball_enabled", false).apply()
                // The onResume check after returning from the system screen decides the final
                // state.
                waitingForOverlayPermission = true
                // This write re-enters the listener with false, which persists false and stops the
                // service.
                binding.switchFloatingBubble.isChecked = false
                // The package URI opens the overlay-permission page for this app specifically.
                startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, android.net.Uri.parse("package:$packageName")))
                return@setOnCheckedChangeListener
            }
            prefs.edit().putBoolean("float_ball_enabled", true).apply()
            // When start reports false, the switch is turned off, which through the listener
            // persists false again and stops the service.
            if (!FloatingBubbleService.start(this)) {
                binding.switchFloatingBubble.isChecked = false
                Toast.makeText(this, "无法启动悬浮球", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showEngineDialog() {
        val builtinEngines = TranslationPreferences.Engine.entries
        val customEngines = EngineRegistry.customEngines()
        val names = (builtinEngines.map { it.displayName } +
                customEngines.map { "${it.displayName}（自定义）" }).toTypedArray()
        val currentId = TranslationPreferences.getEngineId(this)
        val builtinIndex = builtinEngines.indexOfFirst { it.id == currentId }
        val currentIndex = when {
            builtinIndex >= 0 -> builtinIndex
            customEngines.indexOfFirst { it.id == currentId } >= 0 ->
                builtinEngines.size + customEngines.indexOfFirst { it.id == currentId }
            else -> 0
        }

        AlertDialog.Builder(this)
            .setTitle("翻译服务列表")
            .setSingleChoiceItems(names, currentIndex) { dialog, which ->
                if (which >= builtinEngines.size) {
                    val customEngine = customEngines[which - builtinEngines.size]
                    TranslationPreferences.setEngineId(this, customEngine.id)
                    dialog.dismiss()
                    return@setSingleChoiceItems
                }
                val engine = builtinEngines[which]
                dialog.dismiss()
                // 需要配置的引擎先弹出配置框；尚未接入的引擎只提示，不切换。
                val needsConfig = engine in setOf(
                    TranslationPreferences.Engine.DEEPL,
                    TranslationPreferences.Engine.OPENAI
                )
                val unfinished = engine in setOf(
                    TranslationPreferences.Engine.BAIDU,
                    TranslationPreferences.Engine.TENCENT
                )
                if (needsConfig) {
                    showEngineConfigDialog(engine)
                } else if (unfinished) {
                    Toast.makeText(
                        this,
                        "${engine.displayName}尚未接入，请选择其他翻译服务",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    TranslationPreferences.setEngine(this, engine)
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun openExtensionOptions() {
        // Initialization is requested before waiting for extensions, matching the web-input
        // listener.
        GeckoEngineProvider.initialize(applicationContext)
        GeckoEngineProvider.ensureExtensionsLoaded {
            val ext = ExtensionManager.translateExtension
            // The declared options page is preferred; otherwise options.html is appended to the
            // base URL with no slash added, so the base URL must already end in one.
            val optionsUrl = ext?.metaData?.optionsPageUrl
                ?: ext?.metaData?.baseUrl?.let { "${it}options.html" }
            if (optionsUrl != null) {
                // Open the options page in the in-app browser
                runOnUiThread {
                    val intent = Intent(this, BrowserActivity::class.java)
                    intent.putExtra("url", optionsUrl)
                    startActivity(intent)
                }
            } else {
                // Both branches post to the UI thread before starting an activity or showing a
                // toast, so the callback's thread does not matter.
                runOnUiThread {
                    Toast.makeText(this, "翻译插件未加载", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun setupOther() {
        binding.rowFeedback.setOnClickListener {
            // ACTION_SENDTO with a mailto URI limits handlers to email apps; the subject is
            // prefilled.
            val intent = Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:support@site.example"))
            intent.putExtra(Intent.EXTRA_SUBJECT, "JalnoRix 反馈")
            try {
                startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(this, "未找到邮件应用", Toast.LENGTH_SHORT).show()
            }
        }

        binding.rowRate.setOnClickListener {
            // A debug build opens the release listing, for example "com.jalnorix.app.debug"
            // becomes "com.jalnorix.app".
            val appPackage = packageName.removeSuffix(".debug")
            // 依次尝试各应用市场，全部失败时打开网页版 Play Store
            val markets = listOf(
                "com.android.vending" to "market://details?id=$appPackage",          // Play Store (international)
                "com.huawei.appmarket" to "appmarket://details?id=$appPackage",      // 华为应用市场
                "com.xiaomi.market" to "market://details?id=$appPackage"             // 小米应用商店
            )
            // Stores are tried in order, each pinned with setPackage; a missing store throws and
            // the loop moves on, and the first launch that succeeds ends the click.
            for ((pkg, uri) in markets) {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(uri)).setPackage(pkg))
                    return@setOnClickListener
                } catch (_: Throwable) {}
            }
            // Fallback: web browser
            try {
                // Reached only when no listed store opened; the web listing uses the same package
                // id.
                startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://play.google.com/store/apps/details?id=$appPackage")))
            } catch (e: Exception) {
                Toast.makeText(this, "无法打开应用市场", Toast.LENGTH_SHORT).show()
            }
        }

        binding.rowShare.setOnClickListener {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, "推荐一个好用的翻译App: JalnoRix https://site.example")
            // createChooser shows the share sheet each time instead of reusing a default app.
            startActivity(Intent.createChooser(intent, "分享应用"))
        }

        // Coupon redemption, the privacy policy and license notices open as web pages in the
        // in-app browser through the url extra.
        binding.rowCoupon.setOnClickListener {
            val intent = Intent(this, BrowserActivity::class.java)
            intent.putExtra("url", "https://site.example/exchange")
            startActivity(intent)
        }

        binding.rowPrivacy.setOnClickListener {
            val intent = Intent(this, BrowserActivity::class.java)
            intent.putExtra("url", "https://site.example/docs/PRIVACY/")
            startActivity(intent)
        }

        binding.rowOpenSource.setOnClickListener {
            val intent = Intent(this, BrowserActivity::class.java)
            intent.putExtra("url", "https://static.site.example/license/THIRD_PARTY_NOTICES_mobile_android.html")
            startActivity(intent)
        }

        binding.rowContact.setOnClickListener {
            // Copies the support address as a plain-text clip labelled email.
            val clipboard = getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
            clipboard.setPrimaryClip(android.content.ClipData.newPlainText("email", "support@site.example"))
            Toast.makeText(this, "邮箱已复制", Toast.LENGTH_SHORT).show()
        }
    }

    private fun setupSocial() {
        // Social links open through ACTION_VIEW; a missing handler is caught and reported with a
        // toast.
        binding.btnXiaohongshu.setOnClickListener {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://www.xiaohongshu.com/user/profile/000000000000000000000000")))
            } catch (e: Exception) {
                Toast.makeText(this, "无法打开小红书", Toast.LENGTH_SHORT).show()
            }
        }
        binding.btnTwitter.setOnClickListener {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://x.com/example_account")))
            } catch (e: Exception) {
                Toast.makeText(this, "无法打开 X", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun setupVersion() {
        // Reads this app's own package info; on failure the version text is cleared. Example:
        // versionName 2.1.0 with version code 210 shows V2.1.0(210).
        try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            binding.tvVersion.text = "V${packageInfo.versionName}(${packageInfo.longVersionCode})"
        } catch (e: Exception) {
            binding.tvVersion.text = ""
        }

        // Extension version
        val extVersion = ExtensionManager.translateExtension?.metaData?.version ?: ""
        // Read once at setup; if the extension is not loaded yet the version is empty and the
        // label keeps its layout text.
        if (extVersion.isNotEmpty()) {
            binding.tvExtVersion.text = "Extension V$extVersion"
        }
    }

    private fun setupLogout() {
        binding.cardLogout.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("退出登录")
                .setMessage("确定要退出当前账号吗？")
                .setPositiveButton("退出") { _, _ ->
                    val token = AccountManager.getToken()
                    if (token != null) {
                        // The server-side logout runs on a plain thread with errors ignored; the
                        // local logout below does not wait for it.
                        Thread {
                            try { ImtApiClient.logout(token) } catch (_: Exception) {}
                        }.start()
                    }
                    // The local session is cleared and the UI refreshed at once, which also hides
                    // the rewards row because the token is gone.
                    AccountManager.logout()
                    refreshUserState()
                    Toast.makeText(this, "已退出登录", Toast.LENGTH_SHORT).show()
                }
                .setNegativeButton("取消", null)
                .show()
        }
    }

    override fun onDestroy() {
        // Bumping each generation makes pending callbacks (sync toast, rewards result, web-input
        // reply and timeout) see a stale id; the jobs are also cancelled.
        favSyncGeneration++
        favSyncJob?.cancel()
        favSyncJob = null
        webInputRequestGeneration++
        rewardsEligibilityGeneration++
        rewardsEligibilityJob?.cancel()
        rewardsEligibilityJob = null
        super.onDestroy()
    }

    /**
     * Registered as a property initializer so it exists before the activity is started, as the
     * Activity Result API requires.
     */
    private val notificationPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val prefs = getSharedPreferences("translate_settings", MODE_PRIVATE)
        // The result sets switch and preference together: granted turns clipboard translation on
        // and starts the service, denied leaves it off with a toast.
        updatingClipboardSwitch = true
        binding.switchClipboardTranslate.isChecked = granted
        updatingClipboardSwitch = false
        prefs.edit().putBoolean("clipboard_enabled", granted).apply()
        if (granted) {
            ClipboardTranslateService.start(this)
        } else {
            ClipboardTranslateService.stop(this)
            Toast.makeText(this, "需要通知权限才能启用剪贴板翻译", Toast.LENGTH_SHORT).show()
        }
    }
}
