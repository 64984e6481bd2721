/*
 * Decides which translation services start selected from the available ids, any saved set and a
 * preferred id, always keeping one free service when any id is available, and gives display names
 * for a few ids.
 */
package com.jalnorix.app.home

object TextServiceSelectionPolicy {
    private const val HY_MT = "imt_hymt"
    private const val GOOGLE = "google"
    private const val MICROSOFT = "microsoft"
    private const val DEEPSEEK = "imt_deepseek"
    private val freeIds = setOf(HY_MT, GOOGLE, MICROSOFT)

    fun resolve(
        availableIds: List<String>,
        storedIds: Set<String>?,
        preferredId: String,
    ): List<String> {
        val available = availableIds.distinct()
        if (available.isEmpty()) return emptyList()
        // A null set means nothing was saved, so a fixed default order is used. A saved set keeps
        // the order of availableIds instead.
        val stored = if (storedIds == null) {
            listOf(HY_MT, DEEPSEEK, GOOGLE, preferredId).distinct().filter { it in available }
        } else {
            available.filter { it in storedIds }
        }
        if (stored.any { it in freeIds }) return stored
        // With available [imt_gpt, google] and stored {imt_gpt}, google is put first, giving
        // [google, imt_gpt]; distinct drops a repeat.
        val freeCompanion = listOf(HY_MT, GOOGLE, MICROSOFT).firstOrNull { it in available }
            ?: available.first()
        return (listOf(freeCompanion) + stored).distinct()
    }

    fun displayName(id: String, fallback: String): String = when (id) {
        HY_MT -> "Free Translation Service"
        DEEPSEEK -> "DeepSeek-V4.1-Flash"
        "imt_gpt" -> "GPT-5.6-Luna"
        "imt_gemini" -> "Gemini 3 Flash"
        GOOGLE -> "Google Translate"
        else -> fallback
    }
}
