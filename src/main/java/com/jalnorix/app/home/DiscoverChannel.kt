/*
 * Defines the Discover channel categories, each with its display label.
 */
package com.jalnorix.app.home

/**
 * Discover 频道分类。
 */
enum class DiscoverChannel(val label: String) {
    SOCIAL("Social"),
    ARTICLES("Articles"),
    VIDEOS("Videos")
}
