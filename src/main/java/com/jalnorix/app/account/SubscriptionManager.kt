/*
 * Maps the account's stored member level to a Plan and gates each Feature by comparing numeric
 * levels. Every check reads the plan again from AccountManager, and the context argument plays no
 * part in the lookup. Gating either runs the supplied callbacks or, for an activity, shows an
 * upgrade dialog that leads to SubscriptionActivity.
 */
package com.jalnorix.app.account

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * 会员权限中心 —— 根据会员等级识别套餐和功能权限
 */
object SubscriptionManager {

    /** 套餐等级 */
    enum class Plan(val id: String, val displayName: String, val level: Int) {
        /**
         * Access is decided by level, not by enum order: PRO, PRO_YEARLY and TRIAL share level 1,
         * so they unlock exactly the same features.
         */
        FREE("free", "免费版", 0),
        PRO("pro", "Pro", 1),
        PRO_YEARLY("pro_year", "Pro 年付", 1),
        TRIAL("trial", "试用版", 1),
        PREMIUM("premium", "旗舰版", 2)
    }

    /** 功能标识 */
    enum class Feature(val requiredLevel: Int, val displayName: String) {
        UNLIMITED_TRANSLATION(0, "网页翻译"),
        IMAGE_TRANSLATE(1, "图片翻译"),
        PDF_TRANSLATE(1, "PDF翻译"),
        SUBTITLE_TRANSLATE(1, "字幕翻译"),
        GPT_ENGINE(1, "GPT翻译引擎"),
        DEEPL_PRO(1, "DeepL Pro"),
        CUSTOM_API(0, "自定义API"),
        STREAMING(1, "流式翻译"),
        GLOSSARY(1, "术语表"),
        AUTO_TRANSLATE(1, "自动翻译"),
        CLOUD_SYNC(1, "云同步"),

        // 旗舰版
        PARALLEL_TRANSLATE(2, "多模型对比"),
        TEAM_SHARE(2, "团队共享"),
        UNLIMITED_CHARS(2, "无限翻译字符"),
    }

    /** 获取当前用户的套餐 */
    fun getCurrentPlan(context: Context): Plan {
        val memberLevel = AccountManager.getMemberLevel()

        // 兼容别名："pro_yearly" 统一为 "pro_year"
        val normalizedId = if (memberLevel == "pro_yearly") "pro_year" else memberLevel

        // Any level with no matching id yields FREE.
        return Plan.entries.find { it.id == normalizedId } ?: Plan.FREE
    }

    /** 检查是否有某功能权限 */
    fun hasFeature(context: Context, feature: Feature): Boolean {
        val plan = getCurrentPlan(context)
        // For example, TRIAL (level 1) passes GLOSSARY (1) but fails TEAM_SHARE (2).
        return plan.level >= feature.requiredLevel
    }

    /**
     * 要求一个功能权限，没有则回调 onDenied
     */
    fun requireFeature(context: Context, feature: Feature,
                       onGranted: () -> Unit, onDenied: () -> Unit) {
        if (hasFeature(context, feature)) {
            onGranted()
        } else {
            onDenied()
        }
    }

    /**
     * 要求一个功能权限，没有则弹出升级提示对话框
     */
    fun requireFeature(activity: AppCompatActivity, feature: Feature,
                       onGranted: () -> Unit) {
        if (hasFeature(activity, feature)) {
            onGranted()
            return
        }
        showUpgradeDialog(activity, feature)
    }

    /** 显示升级提示 */
    private fun showUpgradeDialog(activity: AppCompatActivity, feature: Feature) {
        // Takes the first entry in declaration order with exactly the required level, so level-1
        // features name PRO rather than PRO_YEARLY or TRIAL. Level-0 features never get here,
        // because every plan is at least level 0.
        val requiredPlan = Plan.entries.first { it.level == feature.requiredLevel }
        MaterialAlertDialogBuilder(activity)
            .setTitle("升级到 ${requiredPlan.displayName}")
            .setMessage("「${feature.displayName}」需要 ${requiredPlan.displayName} 或更高版本。\n\n升级后可解锁全部高级功能。")
            .setPositiveButton("查看套餐") { _, _ ->
                activity.startActivity(Intent(activity, SubscriptionActivity::class.java))
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /** 是否是 Pro 及以上 */
    fun isPro(context: Context): Boolean {
        return getCurrentPlan(context).level >= 1
    }

    /** 是否是旗舰版 */
    fun isPremium(context: Context): Boolean {
        return getCurrentPlan(context).level >= 2
    }

    /** 获取可用的套餐列表 */
    fun getAvailablePlans(): List<Plan> {
        // Returns every plan except FREE, in declaration order, and TRIAL is included.
        return Plan.entries.filter { it != Plan.FREE }
    }
}
