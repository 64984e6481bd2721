/*
 * Keeps translation history and favorites in the Room database, and records each translation
 * result posted on the event bus. init must run first, because it sets the lateinit db that every
 * other member reads and subscribes to events. Reads return Room Flows, while writes run on a
 * background scope and return before the change lands.
 */
package com.jalnorix.app.data

import android.content.Context
import com.jalnorix.app.core.AppEvent
import com.jalnorix.app.core.EventBus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow

object TranslateRepository {
    private lateinit var db: AppDatabase
    /**
     * SupervisorJob stops one failed write from cancelling the scope, so later launches still run.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    fun init(context: Context) {
        db = AppDatabase.get(context)
        observeEvents()
    }

    // Every translation result published on the bus is stored in the history.
    private fun observeEvents() {
        EventBus.on(AppEvent.TranslateResult::class.java) { event ->
            scope.launch {
                db.translationDao().insertHistoryBounded(
                    TranslationHistory(
                        sourceText = event.original,
                        translatedText = event.translated,
                        engine = event.engine
                    )
                )
            }
        }
    }

    /**
     * limit caps how many rows are returned, 100 by default.
     */
    fun history(limit: Int = 100): Flow<List<TranslationHistory>> = db.translationDao().getHistory(limit)

    fun favoriteTranslations(): Flow<List<TranslationHistory>> = db.translationDao().getFavoriteTranslations()

    fun favorites(): Flow<List<Favorite>> = db.favoriteDao().getAll()

    /**
     * fav is stored as given rather than flipped from the stored value.
     */
    fun toggleFavorite(id: Long, fav: Boolean) {
        scope.launch { db.translationDao().setFavorite(id, fav) }
    }

    fun addFavorite(favorite: Favorite) {
        scope.launch { db.favoriteDao().insert(favorite) }
    }

    fun removeFavorite(favorite: Favorite) {
        scope.launch { db.favoriteDao().delete(favorite) }
    }

    fun clearHistory() {
        scope.launch { db.translationDao().clearHistory() }
    }
}
