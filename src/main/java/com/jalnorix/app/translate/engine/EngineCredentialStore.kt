/*
 * Keeps per-engine credential fields in encrypted shared preferences under keys shaped
 * "engineId_field", and feeds saved DeepL and OpenAI settings into EngineRegistry. Every accessor
 * reopens the same named file through prefs. put and remove batch their edits and apply them
 * asynchronously.
 */
package com.jalnorix.app.translate.engine

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

object EngineCredentialStore {
    /**
     * Builds the AES-256-GCM master key and opens the encrypted file on every call, with no
     * caching between calls.
     */
    private fun prefs(context: Context): SharedPreferences {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            context,
            "translation_engine_credentials",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    /**
     * A missing field returns an empty string, never null.
     */
    fun get(context: Context, engineId: String, field: String): String {
        return prefs(context).getString("${engineId}_$field", "").orEmpty()
    }

    fun put(context: Context, engineId: String, values: Map<String, String>) {
        val editor = prefs(context).edit()
        values.forEach { (field, value) -> editor.putString("${engineId}_$field", value) }
        editor.apply()
    }

    /**
     * An engine is skipped unless its key is non-blank. DeepL counts as free unless the stored
     * value is exactly "false", so an empty value means free.
     */
    fun configureRegisteredEngines(context: Context) {
        get(context, "deepl", "key").takeIf { it.isNotBlank() }?.let { key ->
            EngineRegistry.configureDeepL(key, get(context, "deepl", "free") != "false")
        }
        get(context, "openai", "key").takeIf { it.isNotBlank() }?.let { key ->
            EngineRegistry.configureOpenAI(
                key,
                get(context, "openai", "url").ifBlank { "https://api.openai.com/v1" },
                get(context, "openai", "model").ifBlank { "gpt-4o-mini" },
            )
        }
    }

    /**
     * Fields that were never stored are simply skipped by remove.
     */
    fun remove(context: Context, engineId: String, fields: Collection<String>) {
        val editor = prefs(context).edit()
        fields.forEach { field -> editor.remove("${engineId}_$field") }
        editor.apply()
    }
}
