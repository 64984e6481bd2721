/*
 * Keeps one process-wide map from engine id to translation engine and decides which engines the
 * user may pick. init fills the map with the built-in engines, applies stored credentials, then
 * adds the enabled custom engines from the database. Lookups that hand engines to callers usually
 * wrap them in GlossaryAwareEngine. When the saved choice in TranslationPreferences is no longer
 * usable, it is rewritten to Google.
 */
package com.jalnorix.app.translate.engine

import android.content.Context
import com.jalnorix.app.account.AccountManager
import com.jalnorix.app.data.AppDatabase
import com.jalnorix.app.translate.TranslationPreferences
import com.jalnorix.app.translate.TranslationServicePolicy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

object EngineRegistry {
    private val engines: MutableMap<String, TranslateEngine> = mutableMapOf()

    fun init(context: Context) {
        register(GoogleTranslateEngine())
        register(DeepLTranslateEngine())
        register(OpenAITranslateEngine())
        register(MicrosoftTranslateEngine())
        register(BabelFastTranslateEngine())
        register(ImtProxyEngine.openAi())
        register(ImtProxyEngine.deepSeek())
        register(ImtProxyEngine.claude())
        register(ImtProxyEngine.gemini())
        register(ImtProxyEngine.grok())
        register(ImtProxyEngine.plamo())
        register(ImtProxyEngine.zhipu())
        register(ImtProxyEngine.qwen())
        register(HyMtTranslateEngine(context.applicationContext))
        // Runs after the built-ins are in the map; custom engines are added last and read their
        // own keys in loadCustomEngines.
        EngineCredentialStore.configureRegisteredEngines(context)
        loadCustomEngines(context)
    }

    fun register(engine: TranslateEngine) {
        // A later engine with the same id replaces the earlier one.
        engines[engine.id] = engine
    }

    fun get(id: String): TranslateEngine =
        engines[id] ?: engines["google"]!!

    fun getDefault(context: Context): TranslateEngine {
        val savedId = TranslationPreferences.getEngineId(context)

        // Custom ids have no Engine entry, so they are checked by presence in the map; a deleted
        // or disabled custom engine resets the preference to Google.
        if (savedId.startsWith("custom_")) {
            val custom = engines[savedId]
            if (custom != null) return GlossaryAwareEngine(context, custom)
            TranslationPreferences.setEngine(context, TranslationPreferences.Engine.GOOGLE)
            return GlossaryAwareEngine(context, get("google"))
        }

        val engine = TranslationPreferences.Engine.entries.find { it.id == savedId }
            ?: TranslationPreferences.Engine.GOOGLE

        // Example: DeepL is saved but its stored key is blank, so the preference becomes Google
        // and Google is returned. An unrecognised saved id is also treated as Google.
        if (!isConfigured(context, engine)) {
            TranslationPreferences.setEngine(context, TranslationPreferences.Engine.GOOGLE)
            return GlossaryAwareEngine(context, get("google"))
        }
        return GlossaryAwareEngine(context, get(engine.id))
    }

    fun all(): List<TranslateEngine> = engines.values.toList()

    fun customEngines(): List<TranslateEngine> =
        engines.values.filter { it.id.startsWith("custom_") }

    /** All engines the user can actually use right now. */
    fun configured(context: Context): List<TranslateEngine> {
        return engines.values.mapNotNull { engine ->
            val ok = when {
                engine.id.startsWith("custom_") -> true
                else -> {
                    val enumEntry = TranslationPreferences.Engine.entries
                        .find { it.id == engine.id }
                    // Engines whose id matches no Engine entry are left out even though they are
                    // registered.
                    if (enumEntry != null) isConfigured(context, enumEntry) else false
                }
            }
            if (!ok) null else GlossaryAwareEngine(context, engine)
        }
    }

    fun available(context: Context): List<TranslateEngine> {
        val defaultServiceId = TranslationPreferences.getEngineId(context)
        val configured = configured(context)
        val enabledIds = TranslationServicePolicy.enabledIds(
            configured.map { it.id },
            TranslationPreferences.getEnabledServiceIds(context),
            defaultServiceId,
        )
        // Filtering over configured means the result never holds an engine that is not configured,
        // whatever enabledIds returns.
        return configured.filter { it.id in enabledIds }
    }

    fun get(context: Context, id: String): TranslateEngine =
        GlossaryAwareEngine(context, get(id))

    fun isConfigured(context: Context, engine: TranslationPreferences.Engine): Boolean =
        when (engine) {
            // Google and Microsoft need nothing and Baidu and Tencent are never usable. DeepL and
            // OpenAI need a non-blank stored key, and every other entry depends on the account
            // being logged in.
            TranslationPreferences.Engine.GOOGLE -> true
            TranslationPreferences.Engine.MICROSOFT -> true
            TranslationPreferences.Engine.DEEPL -> EngineCredentialStore.get(context, engine.id, "key").isNotBlank()
            TranslationPreferences.Engine.OPENAI -> EngineCredentialStore.get(context, engine.id, "key").isNotBlank()
            TranslationPreferences.Engine.BAIDU -> false
            TranslationPreferences.Engine.TENCENT -> false
            else -> AccountManager.isLoggedIn()
        }

    /**
     * Both configure helpers do nothing when the engine under that id is missing or has another
     * type.
     */
    fun configureDeepL(key: String, free: Boolean = true) {
        (engines["deepl"] as? DeepLTranslateEngine)
            ?.configure(key, free)
    }

    fun configureOpenAI(key: String, url: String = "https://api.openai.com/v1", model: String = "gpt-4o-mini") {
        (engines["openai"] as? OpenAITranslateEngine)
            ?.configure(key, url, model)
    }

    /** Reload custom engines from the database and the credential store. */
    fun reloadCustomEngines(context: Context) {
        // filter copies the matching keys into a list first, so the map is not changed while it is
        // being iterated.
        engines.keys.filter { it.startsWith("custom_") }.forEach { engines.remove(it) }
        loadCustomEngines(context)
    }

    private fun loadCustomEngines(context: Context) {
        // Blocks the caller until the database read on the IO dispatcher finishes, so init and
        // reloadCustomEngines return with custom engines already registered.
        val customs = runBlocking(Dispatchers.IO) {
            AppDatabase.get(context).customEngineDao().getAllSync()
        }
        // Disabled rows are skipped, so they drop out of the map after a reload.
        customs.filter { it.enabled }.forEach { ce ->
            val secureKey = EngineCredentialStore.get(context, "custom_${ce.id}", "key")
            // Fall back to the key stored in the database if the credential store has none
            val key = secureKey.ifBlank { ce.apiKey }
            register(CustomApiEngine(ce.copy(apiKey = key)))
        }
    }
}
