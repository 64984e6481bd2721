/*
 * Tests the pieces of image translation: ImageOcrBudget's choice of OCR blocks and its text
 * chunks, ImageDecodeSizing's decode size, and ImageTranslationGateway's whole path. The gateway
 * is checked signed out, signed in, on each failing answer the test server is made to give, and
 * with a token the server rejects. It ends with ImageTranslationProtocol's size-limited read.
 */
package com.jalnorix.app.engine

import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import com.jalnorix.app.TestServer
import com.jalnorix.app.account.AccountManager
import java.io.ByteArrayInputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode gives real bitmaps, so the PNG compress and getPixel checks see actual
 * pixels.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageTranslationRulesTest {

    /**
     * Every block gets the same small box; only its text matters to the budget.
     */
    private fun block(text: String) = ImageOcrPipeline.OcrBlock(text, Rect(0, 0, 10, 10))

    @Test
    fun blockBudgetAndChunking() {
        // A block this long uses the whole character allowance on its own.
        val long = "x".repeat(ImageOcrBudget.MAX_TOTAL_CHARS)
        // Blank blocks go; a block past the remaining allowance is skipped, a later short one still fits.
        val picked = ImageOcrBudget.select(listOf(block("Hello"), block("  "), block(long), block("world")))
        assertEquals(listOf("Hello", "world"), picked.map { it.text })
        // Once the long block has used the allowance, even a one-character block no longer fits.
        assertEquals(1, ImageOcrBudget.select(listOf(block(long), block("a"))).size)
        // 150 non-blank blocks are cut down to MAX_BLOCKS.
        assertEquals(ImageOcrBudget.MAX_BLOCKS, ImageOcrBudget.select(List(150) { block("w$it") }).size)
        val text = "abc".repeat(3000)
        val chunks = ImageOcrBudget.chunks(text)
        // 9000 characters split into chunks of at most 4000: 4000, 4000 and 1000. Joined they give
        // the text back unchanged.
        assertEquals(listOf(4000, 4000, 1000), chunks.map { it.length })
        assertEquals(text, chunks.joinToString(""))
        assertEquals(emptyList<String>(), ImageOcrBudget.chunks(""))
    }

    @Test
    fun decodeSizing() {
        // The longer side is scaled to 2048 and the ratio kept: 4000 x 3000 becomes 2048 x 1536.
        // Sizes already within 2048 stay as they are.
        assertEquals(ImageDecodeSizing.Size(2048, 1536), ImageDecodeSizing.fit(4000, 3000))
        assertEquals(ImageDecodeSizing.Size(1536, 2048), ImageDecodeSizing.fit(3000, 4000))
        assertEquals(ImageDecodeSizing.Size(1200, 800), ImageDecodeSizing.fit(1200, 800))
        assertEquals(ImageDecodeSizing.Size(2048, 2048), ImageDecodeSizing.fit(2048, 2048))
        // 100000 x 10 scales the height to 0.2, which is held at 1 rather than 0.
        assertEquals(ImageDecodeSizing.Size(2048, 1), ImageDecodeSizing.fit(100_000, 10))
        // A zero or negative side must be rejected with IllegalArgumentException.
        for ((w, h) in listOf(0 to 10, 10 to -1)) {
            try {
                ImageDecodeSizing.fit(w, h)
                fail("fit($w, $h) accepted")
            } catch (_: IllegalArgumentException) {
            }
        }
    }

    @Test
    fun gatewayFailureAnswers() {
        val app = RuntimeEnvironment.getApplication()
        val server = TestServer.server
        // Signed out, the gateway stops with the sign-in message before any upload.
        AccountManager.logout()
        // The image is written under the cache's shared/images directory.
        val dir = File(app.cacheDir, "shared/images").apply { mkdirs() }
        val file = File(dir, "rules.png")
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }
            .compress(Bitmap.CompressFormat.PNG, 100, file.outputStream())
        val uri = Uri.fromFile(file) // no MIME type: uploaded as jpeg
        val gateway = ImageTranslationGateway(app)
        fun failure(): String = try {
            runBlocking { gateway.translate(uri, "zh-CN") }
            "no failure"
        } catch (e: Exception) {
            e.message.orEmpty()
        }

        assertEquals("请先登录沉浸式翻译账号", failure())
        TestServer.signIn("bob@example.com", "bob-pass-2")
        // The whole path answers: the inverted upload comes back.
        assertEquals(0xFFCC9933.toInt(), runBlocking { gateway.translate(uri, "zh-CN") }.getPixel(5, 5))

        // Each case gives failNext a path fragment, a status and a body, then expects the
        // gateway's error message to contain the text paired with it.
        val cases = listOf(
            Triple("/v1/img/img-upload-url", 500, "{}") to "HTTP 500",
            Triple("/v1/img/img-upload-url", 200, "{\"code\":0,\"data\":{}}") to "图片上传地址格式异常",
            Triple(".jpeg", 403, "denied") to "图片上传失败（HTTP 403）",
            Triple("/comics/trigger", 200, "{\"code\":0}") to "图片翻译任务格式异常",
            Triple("/task-state", 200, "{\"data\":{\"state\":\"failed\"}}") to "图片翻译任务失败",
            Triple("/task-state", 200, "{\"data\":{\"finished\":true}}") to "图片翻译完成但结果地址为空",
            Triple("/result.png", 404, "gone") to "下载图片翻译结果失败（HTTP 404）",
            Triple("/result.png", 200, "not an image") to "无法解析图片翻译结果",
        )
        for ((answer, expected) in cases) {
            server.failNext(answer.first, answer.second, answer.third)
            val message = failure()
            assertTrue("${answer.first} ${answer.second}: $message", message.contains(expected))
        }
        // Keeps the user info but swaps in a token the server does not know, so the request is
        // answered with 401.
        AccountManager.saveSession("tk_unknown", null, AccountManager.getUserInfo()!!)
        assertTrue(failure().contains("HTTP 401"))
        AccountManager.logout()

        val limit = 1024
        // A stream of exactly the limit is read whole; one byte more throws IllegalStateException.
        assertEquals(limit, ImageTranslationProtocol.readLimited(ByteArrayInputStream(ByteArray(limit)), limit).size)
        try {
            ImageTranslationProtocol.readLimited(ByteArrayInputStream(ByteArray(limit + 1)), limit)
            fail("an over-size stream was read")
        } catch (_: IllegalStateException) {
        }
    }
}
