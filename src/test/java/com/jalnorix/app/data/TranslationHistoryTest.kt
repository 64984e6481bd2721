/*
 * Exercises the translation history in the app's own database: insertHistoryBounded's pruning of
 * plain rows while favourites stay, and a TranslateResult event posted on EventBus turning into a
 * stored row.
 */
package com.jalnorix.app.data

import com.jalnorix.app.core.AppEvent
import com.jalnorix.app.core.EventBus
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app's on-disk database, as App.onCreate has opened it for this run. */
@RunWith(RobolectricTestRunner::class)
class TranslationHistoryTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The DAO comes from the shared database, so every test sees rows left by earlier ones until
     * clearHistory runs.
     */
    private val dao = AppDatabase.get(context).translationDao()

    // The database outlives each test's app in Robolectric's sandbox, so the rows written here go.
    @After
    fun clearHistory() = runBlocking { dao.clearHistory() }

    @Test
    fun boundedHistoryKeepsFavouritesAndTheNewestRows() = runBlocking {
        // The favourites get timestamps 0 and 1, older than every plain row, so they would be
        // pruned first if favourites were not kept.
        repeat(2) { i ->
            val id = dao.insertHistory(TranslationHistory(sourceText = "fav $i", translatedText = "收藏 $i", timestamp = i.toLong()))
            dao.setFavorite(id, true)
        }
        // Plain rows get timestamps 101 to 1105, so the rows s1 to s3 are the oldest.
        for (i in 1..1005) {
            dao.insertHistoryBounded(TranslationHistory(sourceText = "s$i", translatedText = "t$i", timestamp = 100L + i))
        }
        val all = dao.getHistoryPage(5000, 0)
        assertEquals(2, all.count { it.isFavorite })
        val plain = all.filterNot { it.isFavorite }
        // Favourite count + 1000 non-favourites stay: the three oldest are pruned.
        assertEquals(1002, plain.size)
        // 1005 inserted minus 1002 kept leaves 3 pruned, which must be s1, s2 and s3; s4 is then
        // the oldest survivor.
        assertTrue(plain.none { it.sourceText in setOf("s1", "s2", "s3") })
        assertTrue(plain.any { it.sourceText == "s4" })
    }

    @Test
    fun translateResultEventIsStoredByTheRepository() = runBlocking {
        EventBus.post(AppEvent.TranslateResult(original = "hello world", translated = "你好 世界", engine = "google"))
        var row: TranslationHistory? = null
        // The event is stored asynchronously, so the first emission of the history flow is polled
        // up to 100 times at 50 ms, about 5 seconds.
        for (attempt in 1..100) {
            row = dao.getHistory(10).first().firstOrNull { it.sourceText == "hello world" }
            if (row != null) break
            Thread.sleep(50)
        }
        assertEquals("你好 世界", row!!.translatedText)
        assertEquals("google", row.engine)
    }
}
