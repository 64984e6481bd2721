/*
 * Serializes translation history, settings and favorites into one JSON object, and merges such an
 * object back into local storage. Export reads history from the database in pages and charges the
 * text length of each history item, then each favorite, against one shared budget, so favorites
 * get only what history leaves. Import caps item counts, skips invalid or already-present history
 * rows, and replaces favorites wholesale. The cloud methods wrap these steps with the account
 * token and check again, after the slow step, that sync is still on and the same token is still
 * current.
 */
package com.jalnorix.app.sync

import android.content.Context
import com.jalnorix.app.account.AccountManager
import com.jalnorix.app.account.ImtApiClient
import com.jalnorix.app.browser.FavoriteManager
import com.jalnorix.app.data.AppDatabase
import com.jalnorix.app.data.TranslationHistory
import com.jalnorix.app.translate.TranslationPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sync manager — export/import translation history + favorites.
 */
object SyncManager {

    /**
     * Export all local data as JSON.
     */
    suspend fun exportLocalData(context: Context): JSONObject =
        withContext(Dispatchers.IO) {
            val db = AppDatabase.get(context)
            val history = ArrayList<TranslationHistory>()
            // One size budget is shared by history and favorites
            val budget = SyncExportPolicy.Budget()
            var offset = 0
            val historyPageSize = 20
            // History is capped at 1000 items and fetched in pages of 20. The loop advances the
            // offset by each page's size and ends when a page comes back empty.
            while (history.size < 1000) {
                val page = db.translationDao().getHistoryPage(historyPageSize, offset)
                if (page.isEmpty()) break
                for (item in page) {
                    val cost = item.sourceText.length + item.translatedText.length
                    // This break only leaves the inner loop; the check after the loop is what
                    // stops the paging.
                    if (!budget.reserve(cost)) break
                    history.add(item)
                }
                // If the budget refused an item, fewer rows were added than were read. For
                // example, at offset 40 with a 20-row page and a refusal at the fifth row, the
                // size is 44, which is less than 60, so export stops.
                if (history.size < offset + page.size) break
                offset += page.size
            }
            val settingsJson = TranslationPreferences.exportAll(context)
            // Runs before the FavoriteManager.getAll call that builds the favorites array below.
            FavoriteManager.load(context)

            JSONObject().apply {
                put("version", 1)
                put("timestamp", System.currentTimeMillis())
                put("settings", settingsJson)

                put("history", JSONArray().also { arr ->
                    for (h in history) {
                        arr.put(JSONObject().apply {
                            put("source", h.sourceText)
                            put("translated", h.translatedText)
                            put("sourceLang", h.sourceLang)
                            put("targetLang", h.targetLang)
                            put("engine", h.engine)
                            put("timestamp", h.timestamp)
                            put("isFavorite", h.isFavorite)
                        })
                    }
                })

                put("favorites", JSONArray().also { arr ->
                    for (f in FavoriteManager.getAll()) {
                        val cost = f.url.length + f.title.length
                        // Favorites draw on whatever budget history left. The first refusal ends
                        // the loop, so only a leading run of favorites is exported.
                        if (!budget.reserve(cost)) break
                        arr.put(JSONObject().apply {
                            put("url", f.url)
                            put("title", f.title)
                            put("timestamp", f.timestamp)
                        })
                    }
                })
            }
        }

    /**
     * Import data from JSON (merge with existing local data).
     */
    suspend fun importData(context: Context, json: JSONObject) =
        withContext(Dispatchers.IO) {
            val db = AppDatabase.get(context)

            // Import history (avoid duplicates by source+translation+timestamp)
            val historyArr = json.optJSONArray("history")
            if (historyArr != null) {
                // Arrays longer than MAX_ITEMS are read only up to that count; the rest are
                // ignored.
                val importCount = historyArr.length().coerceAtMost(SyncImportPolicy.MAX_ITEMS)
                for (i in 0 until importCount) {
                    val obj = historyArr.optJSONObject(i) ?: continue
                    val source = obj.optString("source")
                    val translated = obj.optString("translated")
                    if (!SyncImportPolicy.validHistory(source, translated)) continue
                    // A missing timestamp falls back to the current time, and that value also
                    // becomes part of the duplicate check below.
                    val ts = obj.optLong("timestamp", System.currentTimeMillis())

                    val dao = db.translationDao()
                    // A row is inserted only when no stored row matches the same source,
                    // translation and timestamp.
                    if (dao.historyExists(source, translated, ts) == null) {
                        // Missing language, engine and favorite fields get fixed defaults.
                        val entity = TranslationHistory(
                            sourceText = source,
                            translatedText = translated,
                            sourceLang = obj.optString("sourceLang", "auto"),
                            targetLang = obj.optString("targetLang", "zh-CN"),
                            engine = obj.optString("engine", "google"),
                            timestamp = ts,
                            isFavorite = obj.optBoolean("isFavorite", false)
                        )
                        db.translationDao().insertHistoryBounded(entity)
                    }
                }
            }

            // Import settings
            val settings = json.optJSONObject("settings")
            if (settings != null) {
                // Settings are applied after history and before favorites.
                TranslationPreferences.importAll(context, settings)
            }

            // Import favorites (replace all)
            val favArr = json.optJSONArray("favorites")
            if (favArr != null) {
                val validFavorites = ArrayList<FavoriteManager.Favorite?>()
                val favoriteCount = favArr.length().coerceAtMost(SyncImportPolicy.MAX_ITEMS)
                for (i in 0 until favoriteCount) {
                    val obj = favArr.optJSONObject(i) ?: continue
                    val url = obj.optString("url")
                    val title = obj.optString("title")
                    if (!SyncImportPolicy.validFavorite(url, title)) continue
                    // A missing timestamp becomes 0 through optLong.
                    validFavorites.add(FavoriteManager.Favorite(url, title, obj.optLong("timestamp")))
                }
                // When a favorites array is present, it replaces the stored favorites even if
                // every entry was invalid, which leaves an empty list.
                FavoriteManager.replaceAll(context, validFavorites.filterNotNull())
            }
        }

    /**
     * The setting defaults to off, so sync is refused until it has been turned on.
     */
    internal fun syncEnabled(context: Context): Boolean =
        context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            .getBoolean("fav_cloud_sync", false)

    /**
     * Sync local data to cloud (requires IMT account).
     */
    suspend fun syncToCloud(context: Context): Boolean =
        withContext(Dispatchers.IO) {
            // Without a token, nothing is exported and the result is false.
            val token = AccountManager.getToken() ?: return@withContext false
            val data = exportLocalData(context)
            // Throws if the coroutine was cancelled during export.
            currentCoroutineContext().ensureActive()
            // The token read at the start must still equal the current one. A sign-out or account
            // change during export aborts the upload.
            if (!SyncSessionPolicy.mayContinue(
                    syncEnabled(context),
                    token,
                    AccountManager.getToken()
                )
            ) {
                return@withContext false
            }
            // The upload's own Boolean result becomes this method's result.
            ImtApiClient.uploadSync(token, data)
        }

    /**
     * Sync cloud data to local.
     */
    suspend fun syncFromCloud(context: Context): Boolean =
        withContext(Dispatchers.IO) {
            val token = AccountManager.getToken() ?: return@withContext false
            // A failed or empty download returns false before any local data changes.
            val data = ImtApiClient.downloadSync(token) ?: return@withContext false
            currentCoroutineContext().ensureActive()
            if (!SyncSessionPolicy.mayContinue(
                    syncEnabled(context),
                    token,
                    AccountManager.getToken()
                )
            ) {
                return@withContext false
            }
            importData(context, data)
            // Reports success once the import has run.
            true
        }
}
