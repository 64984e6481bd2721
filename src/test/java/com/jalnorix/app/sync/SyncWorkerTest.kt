package com.jalnorix.app.sync

import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.jalnorix.app.TestServer
import com.jalnorix.app.account.AccountManager
import com.jalnorix.app.account.ImtApiClient
import com.jalnorix.app.data.AppDatabase
import com.jalnorix.app.data.TranslationHistory
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The periodic sync, run once through WorkManager's test driver (TestApp sets it up) against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SyncWorkerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun periodicWorkPullsThenPushes() {
        TestServer.signIn("carol@example.com", "carol-pass-3")
        val token = AccountManager.getToken()!!
        // What another device pushed earlier; and one entry only this device has.
        val cloudRow = JSONObject().put("source", "cloud").put("translated", "云").put("timestamp", 5_000L)
        assertTrue(ImtApiClient.uploadSync(token, JSONObject().put("history", JSONArray().put(cloudRow))))
        val dao = AppDatabase.get(app).translationDao()
        runBlocking { dao.clearHistory(); dao.insertHistory(TranslationHistory(sourceText = "book", translatedText = "书", timestamp = 6_000L)) }
        app.getSharedPreferences("settings", 0).edit().putBoolean("fav_cloud_sync", true).commit()

        SyncWorker.enqueuePeriodicSync(app)
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("cloud_sync").get().single()
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        driver.setAllConstraintsMet(work.id)
        driver.setPeriodDelayMet(work.id)

        val end = System.currentTimeMillis() + 60_000
        fun pushed() = ImtApiClient.downloadSync(token)?.optJSONArray("history")?.toString().orEmpty()
        while (System.currentTimeMillis() < end && !pushed().contains("\"book\"")) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50)
        }
        // Pulled first (the cloud row is now local), then pushed (both rows are in the cloud).
        val local = runBlocking { dao.getHistoryPage(10, 0) }.map { it.sourceText }
        assertEquals(listOf("book", "cloud"), local)
        assertTrue(pushed().contains("\"cloud\""))
        // A periodic run that succeeded goes back to waiting for its next period, with no retry counted.
        fun info() = WorkManager.getInstance(app).getWorkInfoById(work.id).get()!!
        while (System.currentTimeMillis() < end && info().state != WorkInfo.State.ENQUEUED) Thread.sleep(50)
        assertEquals(WorkInfo.State.ENQUEUED, info().state)
        assertEquals(0, info().runAttemptCount)

        SyncWorker.cancelSync(app)
        assertEquals(WorkInfo.State.CANCELLED, info().state)
    }
}
