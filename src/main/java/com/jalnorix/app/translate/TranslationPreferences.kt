/*
 * Stores the translation settings (engine, target and source language, display mode and two sets
 * of service ids) in one private SharedPreferences file and reads them back, falling back to
 * defaults when a value is missing or unknown. Nothing is cached: every call opens the preferences
 * through prefs, and setters write asynchronously with apply. The engine choice and the
 * enabled-service set are linked, because choosing an engine or toggling a service keeps the
 * current engine id in that set. exportAll and importAll carry the same keys through a JSONObject,
 * joining each string set into a comma-separated string.
 */
package com.jalnorix.app.translate

import android.content.Context
import android.content.SharedPreferences

object TranslationPreferences {
    private const val PREF_NAME = "translate_prefs"
    private const val KEY_ENGINE = "engine"
    private const val KEY_ENABLED_SERVICES = "enabled_services"
    private const val KEY_TARGET_LANG = "target_lang"
    private const val KEY_SOURCE_LANG = "source_lang"
    private const val KEY_MODE = "translate_mode"
    private const val KEY_TEXT_SERVICES = "text_services"

    enum class Engine(val id: String, val displayName: String) {
        GOOGLE("google", "Google 翻译"),
        DEEPL("deepl", "DeepL"),
        OPENAI("openai", "OpenAI"),
        MICROSOFT("microsoft", "微软翻译"),
        BAIDU("baidu", "百度翻译"),
        TENCENT("tencent", "腾讯翻译"),
        IMT_BABELFAST("imt_babelfast", "BabelFast (沉浸式)"),
        IMT_OPENAI("imt_gpt", "OpenAI (沉浸式)"),
        IMT_DEEPSEEK("imt_deepseek", "DeepSeek (沉浸式)"),
        IMT_CLAUDE("imt_claude", "Claude Haiku 4.5 (沉浸式)"),
        IMT_GEMINI("imt_gemini", "Gemini (沉浸式)"),
        IMT_GROK("imt_grok", "Grok 4.3 (沉浸式)"),
        IMT_PLAMO("imt_plamo", "PLaMo 2.2 Prime (沉浸式)"),
        IMT_ZHIPU("imt_zhipu", "GLM-4.7 (沉浸式)"),
        IMT_QWEN("imt_qwen", "Qwen 3.5 Plus (沉浸式)"),
        IMT_HYMT("imt_hymt", "HY-MT (沉浸式)")
    }

    enum class Mode(val id: String, val displayName: String) {
        BILINGUAL("bilingual", "双语对照"),
        TARGET_ONLY("targetOnly", "仅译文")
    }

    data class TargetLang(val code: String, val name: String)

    private val supportedLanguages = listOf(
        TargetLang("zh-CN", "Simplified Chinese (简体中文)"),
        TargetLang("zh-TW", "Traditional Chinese (Taiwan) (繁體中文-台湾)"),
        TargetLang("zh-HK", "Traditional Chinese (Hong Kong) (繁體中文-香港)"),
        TargetLang("en", "English"),
        TargetLang("ja", "Japanese (日本語)"),
        TargetLang("ko", "Korean (한국어)"),
        TargetLang("es", "Spanish (Español)"),
        TargetLang("de", "German (Deutsch)"),
        TargetLang("fr", "French (Français)"),
        TargetLang("pt", "Portuguese (Português)"),
        TargetLang("pt-br", "Portuguese (Brazil) (Português (Brasil))"),
        TargetLang("ru", "Russian (Русский)"),
        TargetLang("yue", "Cantonese (Traditional) (粵語)")
    )

    fun getSupportedLanguages(): List<TargetLang> = supportedLanguages

    fun getEngine(ctx: Context): Engine {
        val id = getEngineId(ctx)
        // A stored id that matches no entry, for example one brought in by importAll, resolves to
        // GOOGLE.
        return Engine.entries.firstOrNull { it.id == id } ?: Engine.GOOGLE
    }

    /**
     * Returns the raw stored id, which setEngineId and importAll accept unchecked, so it may name
     * no Engine; a blank value reads as the google id.
     */
    fun getEngineId(ctx: Context): String {
        return prefs(ctx).getString(KEY_ENGINE, Engine.GOOGLE.id)
            ?.takeIf { it.isNotBlank() }
            ?: Engine.GOOGLE.id
    }

    fun setEngine(ctx: Context, engine: Engine) {
        setEngineId(ctx, engine.id)
    }

    fun setEngineId(ctx: Context, engineId: String) {
        // If no enabled set is stored yet, none is created here, so the set is not narrowed to
        // this one id.
        val nextEnabled = getEnabledServiceIds(ctx)?.plus(engineId)
        prefs(ctx).edit().apply {
            putString(KEY_ENGINE, engineId)
            nextEnabled?.let { putStringSet(KEY_ENABLED_SERVICES, it) }
            apply()
        }
    }

    fun getTargetLang(ctx: Context): TargetLang {
        val code = prefs(ctx).getString(KEY_TARGET_LANG, "zh-CN")
        // An unknown code falls back to the first list entry, zh-CN.
        return supportedLanguages.firstOrNull { it.code == code } ?: supportedLanguages[0]
    }

    fun setTargetLang(ctx: Context, lang: TargetLang) {
        prefs(ctx).edit().putString(KEY_TARGET_LANG, lang.code).apply()
    }

    fun getSourceLangCode(ctx: Context): String {
        val code = prefs(ctx).getString(KEY_SOURCE_LANG, "auto").orEmpty()
        // Only "auto" or a listed code is returned; a null read becomes empty and then "auto".
        return if (code == "auto" || supportedLanguages.any { it.code == code }) code else "auto"
    }

    fun setSourceLangCode(ctx: Context, code: String) {
        // The same check runs on write, so an unsupported code is stored as "auto".
        val next = if (code == "auto" || supportedLanguages.any { it.code == code }) code else "auto"
        prefs(ctx).edit().putString(KEY_SOURCE_LANG, next).apply()
    }

    fun getMode(ctx: Context): Mode {
        val id = prefs(ctx).getString(KEY_MODE, Mode.BILINGUAL.id)
        return Mode.entries.firstOrNull { it.id == id } ?: Mode.BILINGUAL
    }

    fun setMode(ctx: Context, mode: Mode) {
        prefs(ctx).edit().putString(KEY_MODE, mode.id).apply()
    }

    // ===== 文本翻译服务多选 =====
    fun getTextServiceIds(ctx: Context): Set<String>? {
        // A null result means no set has been stored; toSet copies the set so callers never hold
        // the instance that SharedPreferences returned.
        return prefs(ctx).getStringSet(KEY_TEXT_SERVICES, null)?.toSet()
    }

    fun setTextServiceIds(ctx: Context, serviceIds: Set<String>) {
        prefs(ctx).edit().putStringSet(KEY_TEXT_SERVICES, serviceIds.toSet()).apply()
    }

    fun getEnabledServiceIds(ctx: Context): Set<String>? {
        return prefs(ctx).getStringSet(KEY_ENABLED_SERVICES, null)?.toSet()
    }

    fun setServiceEnabled(ctx: Context, serviceId: String, enabled: Boolean) {
        // With nothing stored, the set starts from every Engine id, so disabling "deepl" from the
        // default state stores the other 15 ids.
        val current = getEnabledServiceIds(ctx) ?: Engine.entries.map { it.id }.toSet()
        val next = current.toMutableSet()
        if (enabled) next.add(serviceId) else next.remove(serviceId)
        // The current engine is always re-added, so it stays enabled even when enabled is false
        // for that same id.
        next.add(getEngineId(ctx))
        prefs(ctx).edit().putStringSet(KEY_ENABLED_SERVICES, next).apply()
    }

    // ===== 导入导出 =====

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun exportAll(ctx: Context): org.json.JSONObject {
        val p = prefs(ctx)
        return org.json.JSONObject().apply {
            put(KEY_ENGINE, p.getString(KEY_ENGINE, Engine.GOOGLE.id))
            put(KEY_TARGET_LANG, p.getString(KEY_TARGET_LANG, "zh-CN"))
            put(KEY_SOURCE_LANG, p.getString(KEY_SOURCE_LANG, "auto"))
            put(KEY_MODE, p.getString(KEY_MODE, Mode.BILINGUAL.id))
            val textServices = p.getStringSet(KEY_TEXT_SERVICES, null)
            // When a set is absent the value is null, and org.json then leaves the key out;
            // importAll skips missing keys and keeps the existing set.
            put(KEY_TEXT_SERVICES, textServices?.joinToString(","))
            val enabledServices = p.getStringSet(KEY_ENABLED_SERVICES, null)
            put(KEY_ENABLED_SERVICES, enabledServices?.joinToString(","))
        }
    }

    fun importAll(ctx: Context, json: org.json.JSONObject) {
        prefs(ctx).edit().apply {
            // Scalar values are written without checks; the getters fall back to defaults when
            // they read an unknown value.
            if (json.has(KEY_ENGINE)) putString(KEY_ENGINE, json.getString(KEY_ENGINE))
            if (json.has(KEY_TARGET_LANG)) putString(KEY_TARGET_LANG, json.getString(KEY_TARGET_LANG))
            if (json.has(KEY_SOURCE_LANG)) putString(KEY_SOURCE_LANG, json.getString(KEY_SOURCE_LANG))
            if (json.has(KEY_MODE)) putString(KEY_MODE, json.getString(KEY_MODE))
            if (json.has(KEY_TEXT_SERVICES) && !json.isNull(KEY_TEXT_SERVICES)) {
                val value = json.optString(KEY_TEXT_SERVICES)
                // Blank and repeated entries are dropped, so "a, b,,a" becomes {"a", "b"}.
                val ids = value.split(',').map { it.trim() }.filter { it.isNotEmpty() }
                putStringSet(KEY_TEXT_SERVICES, ids.toSet())
            }
            if (json.has(KEY_ENABLED_SERVICES) && !json.isNull(KEY_ENABLED_SERVICES)) {
                val value = json.optString(KEY_ENABLED_SERVICES)
                val ids = value.split(',').map { it.trim() }.filter { it.isNotEmpty() }
                putStringSet(KEY_ENABLED_SERVICES, ids.toSet())
            }
            apply()
        }
    }
}
