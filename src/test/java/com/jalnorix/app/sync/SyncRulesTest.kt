/*
 * Checks the sync limits on their own and through a real import. SyncExportPolicy.Budget reserves
 * characters against a cap. SyncImportPolicy accepts or rejects single history and favorite
 * entries by length and blankness. SyncManager.importData writes history into the Robolectric
 * database, where the result is read back.
 */
package com.jalnorix.app.sync

import com.jalnorix.app.data.AppDatabase
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The export budget and the import limits of cloud sync. */
@RunWith(RobolectricTestRunner::class)
class SyncRulesTest {

    @Test
    fun exportBudgetRefusesWhatWouldPassTheLimit() {
        // A cap of 10: 4 is taken, and 4+7=11 is refused without touching the 4 already used. A
        // negative size is refused, 6 brings the sum to exactly 10, and then even 1 more is too
        // much.
        val budget = SyncExportPolicy.Budget(10)
        assertTrue(budget.reserve(4))
        assertFalse(budget.reserve(7))
        assertFalse(budget.reserve(-1))
        assertTrue(budget.reserve(6))
        assertFalse(budget.reserve(1))
        // The sum is kept as a Long, so huge requests never wrap round.
        val big = SyncExportPolicy.Budget()
        assertTrue(big.reserve(SyncExportPolicy.MAX_TOTAL_CHARS))
        assertFalse(big.reserve(Int.MAX_VALUE))
    }

    @Test
    fun importLimitsPerEntry() {
        // Source text may be up to 200,000 characters and the translation up to 400,000; a
        // whitespace-only source or an empty translation fails.
        assertTrue(SyncImportPolicy.validHistory("a".repeat(200_000), "b".repeat(400_000)))
        assertFalse(SyncImportPolicy.validHistory("a".repeat(200_001), "b"))
        assertFalse(SyncImportPolicy.validHistory("a", "b".repeat(400_001)))
        assertFalse(SyncImportPolicy.validHistory(" \n", "b"))
        assertFalse(SyncImportPolicy.validHistory("a", ""))
        // The URL here is 18 characters plus 8,174, so 8,192 in all passes and 8,193 fails; titles
        // stop at 2,000 characters.
        assertTrue(SyncImportPolicy.validFavorite("https://x.example/" + "p".repeat(8_174), "t".repeat(2_000)))
        assertFalse(SyncImportPolicy.validFavorite("https://x.example/" + "p".repeat(8_175), "t"))
        assertFalse(SyncImportPolicy.validFavorite("https://x.example/", "t".repeat(2_001)))
        assertFalse(SyncImportPolicy.validFavorite(" ", "t"))
    }

    @Test
    fun importTakesAtMostTheFirstThousandSkipsInvalidAndDuplicates() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        val dao = AppDatabase.get(app).translationDao()
        dao.clearHistory()
        val history = JSONArray()
        // 1,001 entries, with index 3 given a blank translation; the same array is imported twice
        // so that repeats must be skipped.
        for (i in 0 until 1_001) history.put(JSONObject().put("source", "s$i").put("translated", if (i == 3) " " else "t$i").put("timestamp", i + 1L))
        SyncManager.importData(app, JSONObject().put("history", history))
        SyncManager.importData(app, JSONObject().put("history", history))
        val rows = dao.getHistoryPage(2_000, 0).map { it.sourceText }.toSet()
        // Of the first 1000, index 3 is blank; the second import adds no duplicates.
        assertEquals(999, rows.size)
        assertFalse("s3" in rows)
        assertFalse("s1000" in rows)
        assertTrue("s999" in rows)
    }
}
