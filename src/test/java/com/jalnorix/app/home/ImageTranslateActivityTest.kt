/*
 * Drives the image-translation screen under Robolectric with native graphics, against the shared
 * test server. Each test sets the account's plan and signs in, builds the activity, and answers
 * its picker or camera request with a generated picture. `picture()` writes a two-line bitmap into
 * the cache. `pickAndWait()` clicks the pick button, checks the GET_CONTENT request, answers it,
 * and spins the main looper through `idleUntil()` until the progress view is gone. `shown()` then
 * reads the bitmap the screen displays. The after-hook undoes the plan and the session after every
 * test.
 */
package com.jalnorix.app.home

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.IntentCompat
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import com.jalnorix.app.R
import com.jalnorix.app.TestServer
import com.jalnorix.app.account.AccountManager
import com.jalnorix.app.account.PaywallActivity
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageTranslateActivityTest {
    /**
     * Shared server object from TestServer; each test changes this account's plan on it through
     * setPaid.
     */
    private val server = TestServer.server
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs after every test, failed ones included, so a paid plan or a live session does not carry
     * into the next test.
     */
    @After
    fun signOut() {
        server.setPaid(EMAIL, false)
        AccountManager.logout()
    }

    /** Test code only: the stand-in user becomes paid, and the session the server returns is saved. */
    private fun signIn(paid: Boolean) {
        // The plan is set on the server before signing in, so it is already in place when the
        // session is fetched and saved.
        server.setPaid(EMAIL, paid)
        TestServer.signIn(EMAIL, PASSWORD)
    }

    /** A PNG with two English paragraphs, as a file the picker hands back. */
    private fun picture(): Pair<Uri, Bitmap> {
        // 800 x 400 canvas with black text on white; the two baselines are 220 pixels apart, and
        // the on-device test expects exactly two recognised regions from them.
        val bitmap = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 64f }
        Canvas(bitmap).apply {
            drawColor(Color.WHITE)
            drawText("Hello world", 40f, 100f, paint)
            drawText("Thank you", 40f, 320f, paint)
        }
        // Parent folders are created first because compress writes through a plain file stream,
        // which cannot create a missing directory.
        val file = File(app.cacheDir, "shared/images/sign.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Returns both the file URI handed to the picker and the in-memory bitmap, so tests can
        // compare sizes and pixels against the source.
        return Uri.fromFile(file) to bitmap
    }

    /**
     * Polls for up to 120 seconds; each round runs queued main-looper tasks and then sleeps 50 ms
     * so background work can post back; check throws IllegalStateException once time runs out.
     */
    private fun idleUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 120_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /** Taps "pick an image" and answers the picker with [uri]; returns the status line once done. */
    private fun pickAndWait(activity: Activity, uri: Uri, beforeAnswer: () -> Unit = {}): TextView {
        // The click must start an activity for result; nextStartedActivityForResult takes that
        // request off the shadow's queue.
        activity.findViewById<View>(R.id.btnPickImage).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        // Runs after the request has started but before it is answered, so a test can change state
        // between the tap and the returned picture.
        beforeAnswer()
        // The answer carries the same request intent, so the shadow routes it back to the launcher
        // that made the request.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        val status = activity.findViewById<TextView>(R.id.tvOcrStatus)
        // Completion is judged by the progress view turning GONE rather than by a status text, so
        // callers read whichever final status was set.
        idleUntil("the picture") { activity.findViewById<View>(R.id.progressOcr).visibility == View.GONE }
        return status
    }

    /**
     * The cast fails if the result view holds anything other than a BitmapDrawable.
     */
    private fun shown(activity: Activity): Bitmap =
        (activity.findViewById<ImageView>(R.id.ivResult).drawable as BitmapDrawable).bitmap

    @Test
    fun pictureIsTranslatedOnTheDeviceAndSaved() {
        signIn(paid = true)
        val (uri, source) = picture()
        val activity = Robolectric.buildActivity(ImageTranslateActivity::class.java).setup().get()
        // The plan check is made at the tap; signed out by the time the picture arrives, the
        // picture is recognised and translated on the device.
        val status = pickAndWait(activity, uri) { AccountManager.logout() }
        // Two regions match the two drawn lines; this wording differs from the gateway path's
        // completion text, so it shows which path ran.
        assertEquals("已翻译 2 处文字", status.text.toString())
        val rendered = shown(activity)
        // Same size but different pixels, proving the result was drawn over the original picture
        // without resizing it.
        assertEquals(source.width to source.height, rendered.width to rendered.height)
        assertTrue(!rendered.sameAs(source))

        // The translations drawn over the blocks are read back from the shown picture.
        val task = TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())
            .process(InputImage.fromBitmap(rendered, 0))
        // Task.getResult throws if it is read before completion, so the wait polls isComplete
        // first.
        idleUntil("recognition of the result") { task.isComplete }
        val text = task.result.textBlocks.joinToString("\n") { it.text }
        // The joined text is passed as the failure message, so a failed match shows what was
        // recognised.
        assertTrue(text, text.contains("你好世界") && text.contains("谢谢你"))

        // The gallery entry is written through MediaStore; its stream is caught by the entry's id.
        val resolver = shadowOf(activity.contentResolver)
        // Ids 1 to 9 are registered up front because the row id that the insert produces is not
        // known beforehand; the id in the later update picks out the stream that got the bytes.
        val streams = (1L..9L).associateWith { ByteArrayOutputStream() }
        streams.forEach { (id, out) -> resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), out) }
        activity.findViewById<View>(R.id.btnSaveResult).performClick()
        // Saving finishes asynchronously; the toast text serves as the completion signal.
        idleUntil("saving") { ShadowToast.getTextOfLatestToast() == "已保存到相册" }
        // single() also asserts that exactly one insert was made.
        assertEquals("image/png", resolver.insertStatements.single().contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
        // single() requires exactly one update, and the id parsed from its URI selects the
        // captured stream.
        val saved = streams.getValue(ContentUris.parseId(resolver.updateStatements.single().uri))
        // The decoded PNG must equal the shown bitmap pixel for pixel, so the save is lossless.
        assertTrue(BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size()).sameAs(rendered))
    }

    @Test
    fun signedInPictureGoesThroughTheGateway() {
        signIn(paid = true)
        val (uri, source) = picture()
        val activity = Robolectric.buildActivity(ImageTranslateActivity::class.java).setup().get()
        // This user stays signed in and paid, so the upload path runs and reports its own
        // completion text.
        assertEquals("图片翻译完成", pickAndWait(activity, uri).text.toString())
        // The stand-in gateway gives back the upload with its colours inverted.
        val rendered = shown(activity)
        assertEquals(source.width to source.height, rendered.width to rendered.height)
        // Pixel (5, 5) lies on the white background, away from the text, so after inversion it
        // must read black.
        assertEquals(Color.BLACK, rendered.getPixel(5, 5))
    }

    @Test
    fun photoTakenWhileTheScreenIsRecreatedIsStillTranslated() {
        signIn(paid = true)
        // Granted up front, so the take-photo tap goes straight to the camera request without a
        // permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val screen = Robolectric.buildActivity(ImageTranslateActivity::class.java).setup()
        screen.get().findViewById<View>(R.id.btnTakePhoto).performClick()
        val camera = shadowOf(screen.get()).nextStartedActivityForResult
        // The screen is recreated while the camera app is open; the camera then writes its photo.
        screen.recreate()
        // The photo is written to the URI that the first instance put in EXTRA_OUTPUT, after
        // recreation, as a camera app would finish late.
        val output = IntentCompat.getParcelableExtra(camera.intent, MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        app.contentResolver.openOutputStream(output)!!.use { picture().second.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        val activity = screen.get()
        // The result is dispatched by request code through the new instance's registry, with no
        // data intent, since the photo already sits at the output URI.
        activity.activityResultRegistry.dispatchResult(camera.requestCode, Activity.RESULT_OK, null)
        // The gateway completion text shows that the photo still reached the paid path after
        // recreation.
        idleUntil("the photo") { activity.findViewById<TextView>(R.id.tvOcrStatus).text.toString() == "图片翻译完成" }
    }

    @Test
    fun freeUserIsSentToThePaywall() {
        signIn(paid = false)
        val activity = Robolectric.buildActivity(ImageTranslateActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.btnPickImage).performClick()
        // For a free user, the pick tap starts the paywall with a plain startActivity rather than
        // a request for result.
        assertEquals(PaywallActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // Nothing else is queued after the paywall, so no picker was opened.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    /**
     * Credentials used both to set the plan on the server and to sign in.
     */
    private companion object {
        const val EMAIL = "carol@example.com"
        const val PASSWORD = "carol-pass-3"
    }
}

