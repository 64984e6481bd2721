/*
 * Enabled ids are the stored ids limited to the available ones, or all available ids when nothing
 * is stored, plus currentId when available.
 */
package com.jalnorix.app.translate

object TranslationServicePolicy {
    fun enabledIds(
        availableIds: List<String>,
        storedIds: Set<String>?,
        currentId: String
    ): Set<String> {
        val available = availableIds.toSet()
        val enabled = storedIds?.intersect(available) ?: available
        return if (currentId in available) enabled + currentId else enabled
    }
}
