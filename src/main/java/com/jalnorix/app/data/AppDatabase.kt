/*
 * Room database for favorites, translation history, translation cache, custom engines and glossary
 * entries, shared as one process-wide instance built from the application context.
 */
package com.jalnorix.app.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [Favorite::class, TranslationHistory::class, TranslationCacheEntry::class, CustomEngine::class, GlossaryEntry::class],
    version = 7,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun favoriteDao(): FavoriteDao
    abstract fun translationDao(): TranslationDao
    abstract fun translationCacheDao(): TranslationCacheDao
    abstract fun customEngineDao(): CustomEngineDao
    abstract fun glossaryDao(): GlossaryDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * Double-checked locking: the volatile field gives a lock-free fast path, and the lock
         * ensures only one instance is ever built.
         */
        fun get(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                // A second caller that waited on the lock takes the instance the first one built.
                INSTANCE?.let { return it }
                // A schema version change that has no migration drops every table, so stored data
                // is lost on upgrade.
                val db = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "jalnorix.db",
                ).fallbackToDestructiveMigration(dropAllTables = true).build()
                INSTANCE = db
                db
            }
        }
    }
}
