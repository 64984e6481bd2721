/*
 * Covers EpubSafety's checks on entry names, expanded-size budgets and per-entry read caps, and
 * BabelDocProtocol's handling of gateway answers that are failures or carry unusable data.
 */
package com.jalnorix.app.engine

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** EPUB entry names and size limits, and the PDF gateway's failure answers. */
class DocumentSafetyTest {
    /**
     * Builds a ZIP in memory, one entry per pair, so tests need no files.
     */
    private fun zip(vararg entries: Pair<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip -> entries.forEach { (name, data) -> zip.putNextEntry(ZipEntry(name)); zip.write(data); zip.closeEntry() } }
    }.toByteArray()

    @Test
    fun unsafeEntryNamesAreRefused() {
        // Names that must fail: parent steps, absolute or drive-prefixed paths, backslashes, empty
        // or dot segments, blank names, a NUL and names over 1024 characters.
        listOf("../evil.xhtml", "OEBPS/../../evil", "/etc/passwd", "\\evil", "OEBPS\\..\\x", "C:evil", "a//b", "./a", "a/./b", "", " ", "a\u0000b", "x".repeat(1025))
            .forEach { name -> assertThrows(name, IllegalArgumentException::class.java) { EpubSafety.validateEntryName(name) } }
        // Accepted: a directory entry with a trailing slash, ".." inside a file name, and a name
        // of exactly 1024 characters.
        listOf("mimetype", "META-INF/", "OEBPS/Text/ch1.xhtml", "OEBPS/a..b.css", "x".repeat(1024)).forEach(EpubSafety::validateEntryName)
        // The writer refuses a book holding such a name before writing it.
        assertThrows(IllegalArgumentException::class.java) {
            EpubArchiveWriter.write(ByteArrayInputStream(zip("../../evil.xhtml" to "x".toByteArray())), emptyMap(), ByteArrayOutputStream())
        }
    }

    @Test
    fun expandedSizeIsBudgeted() {
        // 4 plus 6 reaches the 10-byte limit exactly and is allowed; one more byte goes past it
        // and throws.
        val budget = EpubSafety.ExpandedBudget(maxBytes = 10)
        budget.add(4)
        budget.add(6)
        assertThrows(IllegalArgumentException::class.java) { budget.add(1) }
        assertThrows(IllegalArgumentException::class.java) { EpubSafety.ExpandedBudget().add(-1) }
        // A single entry of exactly MAX_ENTRY_BYTES fits the default budget.
        EpubSafety.ExpandedBudget().add(EpubSafety.MAX_ENTRY_BYTES)

        // One entry: exactly the cap is read whole, one byte more throws.
        val book = zip("a.xhtml" to ByteArray(100) { 'a'.code.toByte() })
        ZipInputStream(ByteArrayInputStream(book)).use { it.nextEntry; assertEquals(100, EpubSafety.readEntry(it, maxBytes = 100).size) }
        ZipInputStream(ByteArrayInputStream(book)).use {
            it.nextEntry
            assertThrows(IllegalArgumentException::class.java) { EpubSafety.readEntry(it, maxBytes = 99) }
        }
        // A highly compressible entry past the default cap (a zip bomb in small) is refused.
        val bomb = zip("big.xhtml" to ByteArray(EpubSafety.MAX_ENTRY_BYTES + 1))
        // The entry is all zero bytes, so it compresses to well under 20,000 bytes while expanding
        // past the cap.
        assertEquals(true, bomb.size < 20_000)
        ZipInputStream(ByteArrayInputStream(bomb)).use {
            it.nextEntry
            assertThrows(IllegalArgumentException::class.java) { EpubSafety.readEntry(it) }
        }
    }

    @Test
    fun gatewayFailureAnswersThrow() {
        // No code, code 0 and code 200 all count as success, so none of these three throws.
        BabelDocProtocol.requireSuccess(JSONObject("""{"data":{}}"""), "op")
        BabelDocProtocol.requireSuccess(JSONObject("""{"code":0}"""), "op")
        BabelDocProtocol.requireSuccess(JSONObject("""{"code":200}"""), "op")
        fun failure(json: String, block: (JSONObject) -> Unit) =
            assertThrows(IllegalStateException::class.java) { block(JSONObject(json)) }.message
        // The message is the operation name, the failure word, the code in full-width brackets and
        // then the message or msg field.
        assertEquals("创建 BabelDOC 任务失败（4001）: quota used up",
            failure("""{"code":4001,"message":"quota used up"}""") { BabelDocProtocol.requireSuccess(it, "创建 BabelDOC 任务") })
        assertEquals("op失败（401）: expired", failure("""{"code":401,"msg":"expired"}""") { BabelDocProtocol.requireSuccess(it, "op") })
        // A code that is not a number is reported as -1, with no detail text.
        assertEquals("op失败（-1）", failure("""{"code":"x"}""") { BabelDocProtocol.requireSuccess(it, "op") })

        // requireDataObject fails when data is missing or is not an object.
        assertEquals("BabelDOC 进度格式异常", failure("""{"code":0}""") { BabelDocProtocol.requireDataObject(it, "BabelDOC 进度") })
        assertEquals("BabelDOC 进度格式异常", failure("""{"code":0,"data":"x"}""") { BabelDocProtocol.requireDataObject(it, "BabelDOC 进度") })
        // requireDataString fails on missing, blank, null or object data.
        listOf("""{"code":0}""", """{"code":0,"data":"  "}""", """{"code":0,"data":{"id":"r1"}}""", """{"code":0,"data":null}""").forEach { json ->
            assertEquals("BabelDOC 任务格式异常", failure(json) { BabelDocProtocol.requireDataString(it, "BabelDOC 任务") })
        }
        // The data string is trimmed, and a number is accepted as its decimal text.
        assertEquals("r1", BabelDocProtocol.requireDataString(JSONObject("""{"data":" r1 "}"""), "t"))
        assertEquals("42", BabelDocProtocol.requireDataString(JSONObject("""{"data":42}"""), "t"))
    }
}
