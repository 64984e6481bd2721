/*
 * Pairs a reward type with its completed and total Long amounts.
 */
package com.jalnorix.app.settings

data class RewardOverview(
    val type: String,
    val completedAmount: Long,
    val totalAmount: Long,
)
