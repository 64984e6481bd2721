/*
 * Keeps the user's agreement to the user terms and privacy policy as a single boolean in private
 * SharedPreferences, and asks for it through a Material dialog that cannot be cancelled. Accepting
 * writes the flag before calling onAccept. Rejecting writes nothing, so hasConsented stays false
 * and callers will see the dialog again on the next check. The neutral button is rebound after the
 * dialog is shown so that it opens the privacy page and leaves the dialog open.
 */
package com.jalnorix.app.compliance

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * 隐私合规管理：用户协议与隐私政策同意状态
 */
object PrivacyConsentManager {

    /**
     * hasConsented and markConsented must use the same file and key, or a stored agreement will
     * never be read back.
     */
    private const val PREFS_NAME = "privacy_prefs"
    private const val KEY_CONSENT = "privacy_agreed"
    private const val PRIVACY_URL = "https://app-docs.example/privacy"
    private const val TERMS_URL = "https://app-docs.example/terms"

    /** 检查用户是否已同意隐私政策 */
    fun hasConsented(context: Context): Boolean {
        // A missing key reads as false, so a fresh install or cleared app data counts as not
        // agreed.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getBoolean(KEY_CONSENT, false)
    }

    /** 显示隐私同意对话框 */
    fun showConsentDialog(context: Context, onAccept: () -> Unit, onReject: () -> Unit) {
        val dialog = MaterialAlertDialogBuilder(context)
            .setTitle("用户协议与隐私政策")
            .setMessage(buildMessage())
            .setPositiveButton("同意并继续") { _, _ ->
                markConsented(context)
                // The flag is written before onAccept runs, so hasConsented already returns true
                // inside the callback; apply() updates the in-memory value at once and writes to
                // disk later.
                onAccept()
            }
            .setNegativeButton("不同意") { _, _ ->
                onReject()
            }
            .setNeutralButton("查看详情", null)
            .setCancelable(false)
            .create()

        // 使「查看详情」按钮不关闭对话框
        dialog.setOnShowListener {
            // getButton only returns the button once the dialog is shown, hence the show listener;
            // replacing its click listener drops the default dismiss.
            dialog.getButton(android.content.DialogInterface.BUTTON_NEUTRAL)
                .setOnClickListener {
                    // startActivity throws when no app can handle the view intent; every Throwable
                    // is turned into a short toast instead.
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_URL))
                        context.startActivity(intent)
                    } catch (_: Throwable) {
                        Toast.makeText(context, "无法打开隐私政策", Toast.LENGTH_SHORT).show()
                    }
                }
        }

        dialog.show()
    }

    private fun markConsented(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_CONSENT, true)
            .apply()
    }

    /** 构建隐私政策消息 */
    private fun buildMessage(): String = buildString {
        // Only the last line uses append, so the message has no trailing newline.
        appendLine("欢迎使用 JalnoRix！")
        appendLine()
        appendLine("在使用前，请您仔细阅读并同意以下协议：")
        appendLine()
        appendLine("1. 我们会收集必要的设备信息以提供翻译服务")
        appendLine("2. 翻译内容将发送至第三方翻译引擎处理")
        appendLine("3. 我们不会将您的个人数据出售给第三方")
        appendLine("4. 您可以随时在系统设置中管理相机、通知和悬浮窗等权限")
        appendLine()
        append("点击「查看详情」了解完整隐私政策和用户协议。")
    }

    /**
     * Returns a fixed list of six name and reason pairs, rebuilt on every call.
     */
    fun getPermissionExplanations(): List<PermissionInfo> = listOf(
        PermissionInfo("网络访问", "连接翻译服务器进行翻译"),
        PermissionInfo("相机", "拍照翻译功能需要"),
        PermissionInfo("存储", "保存翻译文档和导出文件"),
        PermissionInfo("悬浮窗", "剪贴板翻译浮窗显示"),
        PermissionInfo("通知", "翻译完成时推送结果"),
        PermissionInfo("无障碍", "全局屏幕翻译功能需要"),
    )

    /** 权限说明文本 */
    data class PermissionInfo(val name: String, val reason: String)
}
