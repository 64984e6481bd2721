/*
 * Creates the app's notification groups and channels and posts the translation-complete
 * notification. createChannels registers two groups and five channels, and only the result channel
 * uses default importance; it has to run before anything posts to the public channel ids.
 * notifyTranslateComplete and canPostNotifications use the same Android 13 POST_NOTIFICATIONS
 * check, and older versions always count as allowed.
 */
package com.jalnorix.app.service

import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.jalnorix.app.R
import com.jalnorix.app.home.HomeActivity

object NotificationHelper {
    private const val GROUP_TRANSLATE = "group_translate"
    private const val GROUP_SYSTEM = "group_system"

    const val CHANNEL_CLIPBOARD = "clipboard_translate"
    const val CHANNEL_TRANSLATE = "translate_service"
    const val CHANNEL_RESULT = "translate_result"
    const val CHANNEL_SYNC = "sync_service"
    const val CHANNEL_DOWNLOAD = "download_progress"

    /**
     * Creating a channel that already exists only updates its name and description, so this can
     * safely run on every app start.
     */
    fun createChannels(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java)

        nm.createNotificationChannelGroup(
            NotificationChannelGroup(GROUP_TRANSLATE, "翻译")
        )
        nm.createNotificationChannelGroup(
            NotificationChannelGroup(GROUP_SYSTEM, "系统")
        )

        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_CLIPBOARD, "剪贴板翻译", NotificationManager.IMPORTANCE_LOW,
            ).apply { group = GROUP_TRANSLATE }
        )
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_TRANSLATE, "翻译服务", NotificationManager.IMPORTANCE_LOW,
            ).apply { group = GROUP_TRANSLATE }
        )
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_RESULT, "翻译结果", NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                group = GROUP_TRANSLATE
                description = "翻译完成时推送结果"
            }
        )
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_SYNC, "同步服务", NotificationManager.IMPORTANCE_LOW,
            ).apply { group = GROUP_SYSTEM }
        )
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_DOWNLOAD, "下载进度", NotificationManager.IMPORTANCE_LOW,
            ).apply { group = GROUP_SYSTEM }
        )
    }

    /**
     * With a fixed id, each new result notification replaces the last one instead of stacking up.
     */
    private const val NOTIFY_ID_RESULT = 3001

    fun notifyTranslateComplete(
        context: Context,
        originalText: String,
        translatedText: String,
    ) {
        // On Android 13 and later, the method returns without posting anything if the runtime
        // permission is not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = androidx.core.content.ContextCompat.checkSelfPermission(
                context, android.Manifest.permission.POST_NOTIFICATIONS,
            )
            if (granted != android.content.pm.PackageManager.PERMISSION_GRANTED) return
        }

        // SINGLE_TOP sends the intent to an existing HomeActivity on top of the stack instead of
        // creating another one; the extra carries the translation.
        val intent = Intent(context, HomeActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("translated_text", translatedText)
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // with the latest translation, and FLAG_IMMUTABLE stops other apps from filling in the
        // intent.
        val tapIntent = PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // A 40-character source becomes its first 30 characters plus an ellipsis; text of 30
        // characters or fewer is shown in full.
        val originalPreview = if (originalText.length > 30) originalText.take(30) + "…" else originalText

        val notification = NotificationCompat.Builder(context, CHANNEL_RESULT)
            .setSmallIcon(R.drawable.ic_translate)
            .setContentTitle("翻译完成")
            .setContentText(translatedText)
            .setSubText(originalPreview)
            .setStyle(NotificationCompat.BigTextStyle().bigText(translatedText))
            .setContentIntent(tapIntent)
            .setAutoCancel(true)
            .build()

        NotificationManagerCompat.from(context).notify(NOTIFY_ID_RESULT, notification)
    }

    fun canPostNotifications(context: Context): Boolean {
        // Below Android 13 no runtime permission exists, so posting is always allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return androidx.core.content.ContextCompat.checkSelfPermission(
            context, android.Manifest.permission.POST_NOTIFICATIONS,
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
    }
}
