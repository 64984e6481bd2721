/*
 * Drives the subtitle screen with either a file URI or a typed link, waits for translation by
 * polling the progress view, and exports through a share chooser. Before each test a session is
 * created and file roots are reset. After each test, caption files placed in the server's data
 * directory are deleted and the session ends. pay() grants the paid plan mid-test, so a screen
 * that is already open sees the new plan on its next tap. expected is the bilingual SRT that every
 * caption fetch must export.
 */
package com.jalnorix.app.home

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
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
import org.robolectric.shadows.ShadowDialog

/** Subtitle translation from its screen: a file, and a video link's captions from the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SubtitleTranslateActivityTest {
    private val server = TestServer.server
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Directory under the server's data dir where placeCaptions writes one .srt file per id.
     */
    private val captions = File(server.dataDir().toFile(), "captions")
    /**
     * Every file written by placeCaptions, deleted in cleanUp.
     */
    private val placed = mutableListOf<File>()
    /**
     * Each English cue is followed by its Chinese line, a blank line separates cues, and the text
     * ends with a blank line.
     */
    private val expected = "1\n00:00:01,500 --> 00:00:03,000\nHello world\n你好世界\n\n2\n00:00:04,000 --> 00:00:06,250\nGood morning\n好早上\n\n"

    @Before
    fun signIn() {
        TestServer.signIn()
        TestServer.freshFileRoots()
    }

    /** The stand-in makes the user paid; the app's own refresh of /v1/user stores the new plan. */
    private fun pay() {
        server.setPaid("alice@example.com", true)
        // getToken()!! needs the session from signIn; the same token fetches the user info and
        // keys where it is stored.
        val token = AccountManager.getToken()!!
        AccountManager.updateUserInfoForSession(token, ImtApiClient.fetchUserInfo(token)!!)
    }

    @After
    fun cleanUp() {
        placed.forEach { it.delete() }
        TestServer.signOut()
    }

    /**
     * Writes a two-cue SRT named after the id, with the same cues as expected but without
     * translations.
     */
    private fun placeCaptions(id: String) = File(captions.apply { mkdirs() }, "$id.srt").also { placed += it }
        .writeText("1\n00:00:01,500 --> 00:00:03,000\nHello world\n\n2\n00:00:04,000 --> 00:00:06,250\nGood morning\n")

    private fun SubtitleTranslateActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Waits while progress is visible, up to 20 seconds, then idles once more so posts made at the
     * end run; unlike the other waits it never throws, leaving the asserts to report.
     */
    private fun finish(activity: SubtitleTranslateActivity) {
        val deadline = System.currentTimeMillis() + 20_000
        while (activity.findViewById<View>(R.id.progressSubtitle).visibility == View.VISIBLE && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps export and reads back the SRT file that the shared FileProvider URI names. */
    private fun export(activity: SubtitleTranslateActivity): String {
        activity.findViewById<View>(R.id.btnExport).performClick()
        var chooser: Intent? = null
        val deadline = System.currentTimeMillis() + 10_000
        while (chooser == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            // A null chooser sleeps 50 ms before the next round.
            chooser = shadowOf(activity).nextStartedActivity ?: run { Thread.sleep(50); null }
        }
        val send = IntentCompat.getParcelableExtra(chooser!!, Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = IntentCompat.getParcelableExtra(send, Intent.EXTRA_STREAM, Uri::class.java)!!
        // The URI's shared_subtitles path maps to cache/shared/subtitles, which is read directly
        // below.
        assertEquals("content://com.jalnorix.app.fileprovider/shared_subtitles/bilingual_subtitle.srt", uri.toString())
        return File(app.cacheDir, "shared/subtitles/bilingual_subtitle.srt").readText()
    }

    @Test
    fun srtAndVttFilesAreTranslatedAndExported() {
        pay()
        val srt = File(app.cacheDir, "talk.srt").apply {
            // The input has a byte order mark and CRLF endings; the exported SRT has neither, so
            // both are normalised.
            writeText("\uFEFF1\r\n00:00:01,500 --> 00:00:03,000\r\nHello world\r\n\r\n2\r\n00:00:04,000 --> 00:00:06,250\r\nGood morning\r\n")
        }
        val activity = Robolectric.buildActivity(
            SubtitleTranslateActivity::class.java, Intent(app, SubtitleTranslateActivity::class.java).setData(Uri.fromFile(srt)),
        ).setup().get()
        finish(activity)
        assertEquals("已翻译 2 条字幕", activity.text(R.id.tvStatus))
        // The preview shows each cue's source and translation, with cues split by a blank line and
        // no numbers or times.
        assertEquals("Hello world\n你好世界\n\nGood morning\n好早上", activity.text(R.id.tvPreview))
        // The target-only chip leaves just the translations; the bilingual chip restores both
        // before export.
        activity.findViewById<View>(R.id.chipTargetOnly).performClick()
        assertEquals("你好世界\n\n好早上", activity.text(R.id.tvPreview))
        activity.findViewById<View>(R.id.chipBilingual).performClick()
        assertEquals(
            "1\n00:00:01,500 --> 00:00:03,000\nHello world\n你好世界\n\n2\n00:00:04,000 --> 00:00:06,250\nGood morning\n好早上\n\n",
            export(activity),
        )

        // WebVTT with a header, minute:second times and a bold tag; the export gives cue number 1,
        // 00:00:01.000 as 00:00:01,000, and the tag stripped.
        val vtt = File(app.cacheDir, "talk.vtt").apply { writeText("WEBVTT\n\n00:01.000 --> 00:02.500\n<b>Thank you</b>\n") }
        val second = Robolectric.buildActivity(
            SubtitleTranslateActivity::class.java, Intent(app, SubtitleTranslateActivity::class.java).setData(Uri.fromFile(vtt)),
        ).setup().get()
        finish(second)
        assertEquals("1\n00:00:01,000 --> 00:00:02,500\nThank you\n谢谢你\n\n", export(second))
    }

    @Test
    fun videoLinksAreTranslatedFromTheirCaptions() {
        placeCaptions("aB3dE5fG7hJ")
        placeCaptions("BV1xx411c7mD")
        val activity = Robolectric.buildActivity(SubtitleTranslateActivity::class.java).setup().get()
        activity.findViewById<TextView>(R.id.etSubtitleUrl).text = "https://www.youtube.com/watch?v=aB3dE5fG7hJ"
        activity.findViewById<View>(R.id.btnFetchUrl).performClick()
        // A free user is offered the upgrade instead.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressSubtitle).visibility)
        ShadowDialog.getLatestDialog().dismiss()
        // After paying, the same screen's next tap goes through without being reopened.
        pay()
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
            // Cleared in finally, so later HTTP calls in this JVM are not sent through the proxy
            // even if the fetch throws.
            System.clearProperty("http.proxyHost")
            System.clearProperty("http.proxyPort")
        }
        // The status text is the failure message, so a failed fetch shows its cause.
        assertTrue(activity.text(R.id.tvStatus), activity.findViewById<View>(R.id.btnExport).visibility == View.VISIBLE)
        assertEquals(expected, export(activity))
    }

    @Test
    fun aVideoWithoutPublicCaptionsIsTranslatedFromItsTranscript() {
        // Only this id has captions; the later link's id has none.
        placeCaptions("kT9mQ2wXz4L")
        pay()
        val activity = Robolectric.buildActivity(SubtitleTranslateActivity::class.java).setup().get()
        // The id in the file name matches the captions placed above.
        activity.findViewById<TextView>(R.id.etSubtitleUrl).text = "https://media.example.com/talks/kT9mQ2wXz4L.mp4"
        activity.findViewById<View>(R.id.btnFetchUrl).performClick()
        finish(activity)
        assertEquals("已翻译 2 条字幕", activity.text(R.id.tvStatus))
        assertEquals(expected, export(activity))

        // A video without a transcript fails, and the last file's translations leave the screen.
        activity.findViewById<TextView>(R.id.etSubtitleUrl).text = "https://media.example.com/talks/nOsCr1pTxyZ.mp4"
        activity.findViewById<View>(R.id.btnFetchUrl).performClick()
        finish(activity)
        assertEquals("提取失败：请检查字幕格式或翻译设置后重试", activity.text(R.id.tvStatus))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvPreview).visibility)
    }
}
