package com.jalnorix.app.data

import android.content.Context

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first

object TranslationHistoryDao {
    /**
     * Loads up to 100 translation history entries, blocking the calling thread.
     */
    fun getAll(context: Context): List<TranslationHistory> {
        return runBlocking {
            // first() takes one emission and stops collecting, giving a snapshot rather than live
            // updates.
            AppDatabase.get(context).translationDao().getHistory(100).first()
        }
    }
}
