/*
 * Reads the translation rules once at startup and answers, for a page URL, which site rule applies
 * and what selector settings that page gets. Builtin rules come from a bundled JSON asset, and
 * user rules come from a JSON array stored in shared preferences. Both are held in object fields
 * that `init` must fill before `findRuleForUrl` or `getConfigForPage` return anything but general
 * defaults. User rules are checked before builtin ones, and the first matching rule wins outright,
 * with no merging of rules. `getConfigForPage` then combines that one rule with the general rule
 * into a fresh JSON object.
 */
package com.jalnorix.app.engine

import android.content.Context
import android.util.Log
import com.jalnorix.app.core.JsonValuePolicy
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Loads and matches immersive-translate rules from the builtin config and user overrides.
 * Provides per-page configuration.
 */
object TranslateRuleEngine {
    private const val TAG = "RuleEngine"
    private const val BUILTIN_CONFIG = "plugins/ts/immersive_translate-1.31.3/default_config.json"
    private const val PREFS_NAME = "translate_rules_prefs"
    private const val USER_RULES_KEY = "user_translate_rules"

    data class GeneralRule(
        val excludeTags: Set<String>,
        val excludeSelectors: List<String>,
        val additionalSelectors: List<String>,
        val atomicBlockSelectors: List<String>,
        val atomicBlockTags: Set<String>,
        val paragraphMinTextCount: Int,
        val translationBlockStyle: String
    )

    data class SiteRule(
        val id: String,
        val matches: List<String>,
        val excludeMatches: List<String>,
        val selectors: List<String>,
        val excludeSelectors: List<String>,
        val additionalSelectors: List<String>,
        val translationService: String?,
        val isTranslateTitle: Boolean
    )

    /**
     * Stays null when the asset has no `generalRule` object or fails to load, so every reader
     * falls back to its own defaults.
     */
    private var generalRule: GeneralRule? = null
    /**
     * Each load replaces this list and `userRules` whole instead of changing them in place, so a
     * failed parse leaves the previous list untouched.
     */
    private var siteRules: List<SiteRule> = emptyList()
    private var userRules: List<SiteRule> = emptyList()

    fun init(context: Context) {
        // Builtin rules load first, so a failure there does not stop user rules from loading.
        loadBuiltinConfig(context)
        loadUserRules(context)
    }

    fun getBuiltinRules(): List<SiteRule> = siteRules

    fun getUserRules(): List<SiteRule> = userRules

    fun getGeneralRule(): GeneralRule? = generalRule

    private fun loadBuiltinConfig(context: Context) {
        try {
            val json = context.assets.open(BUILTIN_CONFIG).bufferedReader().use { it.readText() }
            val root = JSONObject(json)

            // Parse generalRule
            val general = root.optJSONObject("generalRule")
            // If parsing throws after this assignment, `generalRule` stays set while `siteRules`
            // keeps its old value.
            if (general != null) {
                generalRule = GeneralRule(
                    excludeTags = general.optJSONArray("excludeTags")?.toStringSet() ?: emptySet(),
                    excludeSelectors = general.optJSONArray("excludeSelectors")?.toStringList() ?: emptyList(),
                    additionalSelectors = general.optJSONArray("additionalSelectors")?.toStringList() ?: emptyList(),
                    atomicBlockSelectors = general.optJSONArray("atomicBlockSelectors")?.toStringList() ?: emptyList(),
                    atomicBlockTags = general.optJSONArray("atomicBlockTags")?.toStringSet() ?: emptySet(),
                    paragraphMinTextCount = general.optInt("paragraphMinTextCount", 2),
                    translationBlockStyle = general.optString("translationBlockStyle", "")
                )
            }

            // Parse site rules
            val rulesArray = root.optJSONArray("rules")
            if (rulesArray != null) {
                val rules = mutableListOf<SiteRule>()
                for (i in 0 until rulesArray.length()) {
                    // Entries that are not JSON objects are skipped, so the list can be shorter
                    // than the array.
                    val obj = rulesArray.optJSONObject(i) ?: continue
                    rules.add(
                        SiteRule(
                            id = obj.optString("id", ""),
                            matches = obj.optJSONArray("matches")?.toStringList() ?: emptyList(),
                            excludeMatches = obj.optJSONArray("excludeMatches")?.toStringList() ?: emptyList(),
                            selectors = obj.optJSONArray("selectors")?.toStringList() ?: emptyList(),
                            excludeSelectors = obj.optJSONArray("excludeSelectors")?.toStringList() ?: emptyList(),
                            additionalSelectors = obj.optJSONArray("additionalSelectors")?.toStringList() ?: emptyList(),
                            translationService = JsonValuePolicy.nullableString(obj, "translationService"),
                            isTranslateTitle = obj.optBoolean("isTranslateTitle", true)
                        )
                    )
                }
                siteRules = rules
                Log.d(TAG, "Loaded ${siteRules.size} site rules")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load builtin config", e)
        }
    }

    private fun loadUserRules(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key returns early and keeps whatever user rules were already loaded.
        val json = prefs.getString(USER_RULES_KEY, null) ?: return
        try {
            val arr = JSONArray(json)
            val rules = mutableListOf<SiteRule>()
            // At most the first 100 array slots are read; skipped slots still count toward this
            // cap.
            val count = minOf(arr.length(), 100)
            for (i in 0 until count) {
                val obj = arr.optJSONObject(i) ?: continue
                // The fallback id uses the array index, so the third slot without an id becomes
                // `user_2`; ids longer than 100 characters are cut.
                val id = obj.optString("id", "user_$i").take(100)
                val matches = obj.optJSONArray("matches").toBoundedUserList()
                // A rule with no usable match patterns could never match a URL, so it is dropped
                // here.
                if (id.isBlank() || matches.isEmpty()) continue
                rules.add(
                    SiteRule(
                        id = id,
                        matches = matches,
                        excludeMatches = obj.optJSONArray("excludeMatches").toBoundedUserList(),
                        selectors = obj.optJSONArray("selectors").toBoundedUserList(),
                        excludeSelectors = obj.optJSONArray("excludeSelectors").toBoundedUserList(),
                        additionalSelectors = obj.optJSONArray("additionalSelectors").toBoundedUserList(),
                        translationService = JsonValuePolicy.nullableString(obj, "translationService"),
                        isTranslateTitle = obj.optBoolean("isTranslateTitle", true)
                    )
                )
            }
            userRules = rules
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse user rules", e)
        }
    }

    fun saveUserRules(context: Context, rules: JSONArray) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // `apply` updates the in-memory preferences at once, so the reload on the next line
        // already sees the new string even though the disk write happens later.
        prefs.edit().putString(USER_RULES_KEY, rules.toString()).apply()
        loadUserRules(context) // reload
    }

    /**
     * Find the matching rule for a given URL.
     * User rules take priority over builtin rules.
     */
    fun findRuleForUrl(url: String): SiteRule? {
        // User rules first
        val userMatch = userRules.firstOrNull { rule ->
            matchesUrl(url, rule.matches, rule.excludeMatches)
        }
        // A user rule shadows every builtin rule for the same URL, even when the builtin rule has
        // more settings.
        if (userMatch != null) return userMatch

        // Builtin rules
        return siteRules.firstOrNull { rule ->
            matchesUrl(url, rule.matches, rule.excludeMatches)
        }
    }

    /**
     * Build a page-specific config object.
     */
    @Throws(JSONException::class)
    fun getConfigForPage(url: String): JSONObject {
        val rule = findRuleForUrl(url)
        val general = generalRule

        return JSONObject().apply {
            // Tags to exclude come only from the general rule; site rules cannot add to them.
            put("excludeTags", JSONArray(general?.excludeTags?.toList() ?: emptyList<String>()))
            // Exclusions add up: general selectors come first, followed by the site rule's own
            // selectors.
            put("excludeSelectors", JSONArray((general?.excludeSelectors ?: emptyList()) + (rule?.excludeSelectors ?: emptyList())))
            // Additional selectors replace rather than combine: a rule listing `["article"]`
            // yields just `["article"]`, while a rule with an empty list falls back to the general
            // list.
            put("additionalSelectors", JSONArray(
                rule?.additionalSelectors?.takeIf { it.isNotEmpty() } ?: general?.additionalSelectors ?: emptyList<String>()
            ))
            put("selectors", JSONArray(rule?.selectors ?: emptyList<String>()))
            put("paragraphMinTextCount", general?.paragraphMinTextCount ?: 2)
            // The key is added only when the matched rule names a service, so a missing key means
            // no site-specific service.
            rule?.translationService?.let {
                put("translationService", it)
            }
        }
    }

    // ── helpers ──

    private fun matchesUrl(url: String, matches: List<String>, excludeMatches: List<String>): Boolean {
        // An empty pattern list matches nothing, even when it has no exclusions.
        if (matches.isEmpty()) return false
        
        // Check exclusions first
        for (pattern in excludeMatches) {
            // An exclusion overrides any inclusion, so one URL matching both lists is rejected.
            if (patternMatches(url, pattern)) return false
        }

        // Check inclusions (OR logic)
        return matches.any { patternMatches(url, it) }
    }

    private fun patternMatches(url: String, pattern: String): Boolean =
        RulePatternPolicy.matches(url, pattern)

    private fun JSONArray?.toStringList(): List<String> {
        if (this == null) return emptyList()
        val list = mutableListOf<String>()
        for (i in 0 until length()) {
            // Entries for which `optString` yields null are skipped rather than stored.
            list.add(optString(i, null) ?: continue)
        }
        return list
    }

    private fun JSONArray?.toStringSet(): Set<String> = toStringList().toSet()

    /**
     * Bounds user-supplied arrays. It reads at most 100 entries, trims each one, and drops empty
     * values and values over 500 characters. For example, `["  a.com  ", ""]` becomes `["a.com"]`.
     */
    private fun JSONArray?.toBoundedUserList(): List<String> {
        if (this == null) return emptyList()
        return buildList(minOf(length(), 100)) {
            for (i in 0 until minOf(length(), 100)) {
                val value = optString(i, null)?.trim()
                if (!value.isNullOrEmpty() && value.length <= 500) add(value)
            }
        }
    }
}
