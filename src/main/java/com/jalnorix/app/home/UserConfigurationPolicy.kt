/*
 * Checks user-entered values for custom translation engines, page rules and glossary entries
 * before they are stored, and holds the count limits for them. Each validator throws
 * IllegalArgumentException through require, carrying a user-facing message for the first check
 * that fails. Nothing passes back on success.
 */
package com.jalnorix.app.home

import java.net.URI
import java.util.Locale

object UserConfigurationPolicy {
    const val MAX_CUSTOM_ENGINES = 50
    const val MAX_USER_RULES = 100
    const val MAX_GLOSSARY_ENTRIES = 5_000

    fun validateEngine(
        name: String,
        url: String,
        key: String,
        model: String
    ) {
        require(name.isNotBlank() && name.length <= 100) {
            "引擎名称不能为空且最多 100 个字符"
        }
        require(url.length <= 2048) { "接口地址过长" }
        // A URL that java.net.URI cannot parse becomes null, so the next check fails instead of
        // throwing URISyntaxException. For example, a URL containing a space is rejected with the
        // validator's own message.
        val uri = runCatching { URI(url) }.getOrNull()
        require(uri?.scheme?.lowercase(Locale.ROOT) in setOf("http", "https") && !uri?.host.isNullOrBlank()) {
            "接口地址必须是有效的 HTTP(S) URL"
        }
        require(key.isNotBlank() && key.length <= 8_192) {
            "API Key 不能为空且不能超过 8192 个字符"
        }
        require(model.isNotBlank() && model.length <= 200) {
            "模型名称不能为空且最多 200 个字符"
        }
    }

    fun validateRule(
        name: String,
        matches: List<String>,
        selectors: List<String>,
        excludes: List<String>,
        existingCount: Int
    ) {
        require(name.isNotBlank() && name.length <= 100) {
            "规则名称不能为空且最多 100 个字符"
        }
        require(matches.isNotEmpty()) { "请填写至少一个网址匹配模式" }
        // The caller passes the count before adding, so 99 existing rules pass and 100 fail,
        // capping the total at MAX_USER_RULES.
        require(existingCount < MAX_USER_RULES) { "自定义规则最多 $MAX_USER_RULES 条" }
        // Each of the three line groups is checked on its own, so 100 match lines plus 100
        // selector lines is allowed.
        listOf(matches, selectors, excludes).let { groups ->
            require(groups.all { it.size <= 100 && it.all { line -> line.length <= 500 } }) {
                "每组最多 100 行，每行最多 500 个字符"
            }
        }
    }

    fun validateGlossary(source: String, target: String) {
        require(source.isNotBlank() && source.length <= 500) {
            "原文不能为空且最多 500 个字符"
        }
        require(target.isNotBlank() && target.length <= 2_000) {
            "译文不能为空且最多 2000 个字符"
        }
    }
}
