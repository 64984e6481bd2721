/*
 * Picks grid columns: four with large icons, five otherwise.
 */
package com.jalnorix.app.home

object HomeUiPolicy {
    fun columnCount(largeIcons: Boolean): Int = if (largeIcons) 4 else 5
}
