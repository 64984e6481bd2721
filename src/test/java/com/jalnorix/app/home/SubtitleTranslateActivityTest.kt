package com.jalnorix.app.home

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.content.IntentCompat
import com.jalnorix.app.R
import com.jalnorix.app.TestServer
import com.jalnorix.app.account.AccountManager
import com.jalnorix.app.account.ImtApiClient
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Subtitle translation from its screen: a file, and a video link's captions from the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SubtitleTranslateActivityTest {
    private val server = TestServer.server
    private val app = RuntimeEnvironment.getApplication()
    private val captions = File(server.dataDir().toFile(), "captions")
    private val placed = mutableListOf<File>()

    @Before
    fun paidUser() {
        // Signs in through the app's own client, then the stand-in makes the user paid and the
        // app's own refresh of /v1/user stores the new plan.
        val login = ImtApiClient.emailLogin("alice@example.com", "alice-pass-1")
        AccountManager.saveSession(login.token, login.refreshToken, login.userInfo)
        server.setPaid("alice@example.com", true)
        AccountManager.updateUserInfoForSession(login.token, ImtApiClient.fetchUserInfo(login.token)!!)
    }

    @After
    fun cleanUp() {
        placed.forEach { it.delete() }
        server.setPaid("alice@example.com", false)
        AccountManager.logout()
    }

    private fun placeCaptions(id: String) = File(captions.apply { mkdirs() }, "$id.srt").also { placed += it }
        .writeText("1\n00:00:01,500 --> 00:00:03,000\nHello world\n\n2\n00:00:04,000 --> 00:00:06,250\nGood morning\n")

    private fun SubtitleTranslateActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun finish(activity: SubtitleTranslateActivity) {
        val deadline = System.currentTimeMillis() + 20_000
        while (activity.findViewById<View>(R.id.progressSubtitle).visibility == View.VISIBLE && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps export and reads back the shared SRT through the FileProvider URI. */
    private fun export(activity: SubtitleTranslateActivity): String {
        activity.findViewById<View>(R.id.btnExport).performClick()
        var chooser: Intent? = null
        val deadline = System.currentTimeMillis() + 10_000
        while (chooser == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            chooser = shadowOf(activity).nextStartedActivity ?: run { Thread.sleep(50); null }
        }
        val send = IntentCompat.getParcelableExtra(chooser!!, Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = IntentCompat.getParcelableExtra(send, Intent.EXTRA_STREAM, Uri::class.java)!!
        return app.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() }
    }

    @Test
    fun srtAndVttFilesAreTranslatedAndExported() {
        val srt = File(app.cacheDir, "talk.srt").apply {
            writeText("\uFEFF1\r\n00:00:01,500 --> 00:00:03,000\r\nHello world\r\n\r\n2\r\n00:00:04,000 --> 00:00:06,250\r\nGood morning\r\n")
        }
        val activity = Robolectric.buildActivity(
            SubtitleTranslateActivity::class.java, Intent(app, SubtitleTranslateActivity::class.java).setData(Uri.fromFile(srt)),
        ).setup().get()
        finish(activity)
        assertEquals("已翻译 2 条字幕", activity.text(R.id.tvStatus))
        assertEquals("Hello world\n你好 世界\n\nGood morning\n好 早上", activity.text(R.id.tvPreview))
        activity.findViewById<View>(R.id.chipTargetOnly).performClick()
        assertEquals("你好 世界\n\n好 早上", activity.text(R.id.tvPreview))
        activity.findViewById<View>(R.id.chipBilingual).performClick()
        assertEquals(
            "1\n00:00:01,500 --> 00:00:03,000\nHello world\n你好 世界\n\n2\n00:00:04,000 --> 00:00:06,250\nGood morning\n好 早上\n\n",
            export(activity),
        )

        val vtt = File(app.cacheDir, "talk.vtt").apply { writeText("WEBVTT\n\n00:01.000 --> 00:02.500\n<b>Thank you</b>\n") }
        val second = Robolectric.buildActivity(
            SubtitleTranslateActivity::class.java, Intent(app, SubtitleTranslateActivity::class.java).setData(Uri.fromFile(vtt)),
        ).setup().get()
        finish(second)
        assertEquals("1\n00:00:01,000 --> 00:00:02,500\nThank you\n谢谢 你\n\n", export(second))
    }

    @Test
    fun videoLinksAreTranslatedFromTheirCaptions() {
        placeCaptions("aB3dE5fG7hJ")
        placeCaptions("BV1xx411c7mD")
        val expected = "1\n00:00:01,500 --> 00:00:03,000\nHello world\n你好 世界\n\n2\n00:00:04,000 --> 00:00:06,250\nGood morning\n好 早上\n\n"
        val activity = Robolectric.buildActivity(SubtitleTranslateActivity::class.java).setup().get()
        activity.findViewById<TextView>(R.id.etSubtitleUrl).text = "https://www.youtube.com/watch?v=aB3dE5fG7hJ"
        activity.findViewById<View>(R.id.btnFetchUrl).performClick()
        finish(activity)
        assertEquals("已翻译 2 条字幕", activity.text(R.id.tvStatus))
        assertEquals(expected, export(activity))

        // The video page itself is the one address the user typed; the JVM's own proxy setting
        // sends it to the stand-in, which also answers the Bilibili APIs.
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.getPort().toString())
        try {
            activity.findViewById<TextView>(R.id.etSubtitleUrl).text = "http://www.bilibili.com/video/BV1xx411c7mD/"
            activity.findViewById<View>(R.id.btnFetchUrl).performClick()
            finish(activity)
        } finally {
            System.clearProperty("http.proxyHost")
            System.clearProperty("http.proxyPort")
        }
        assertTrue(activity.text(R.id.tvStatus), activity.findViewById<View>(R.id.btnExport).visibility == View.VISIBLE)
        assertEquals(expected, export(activity))
    }
}
