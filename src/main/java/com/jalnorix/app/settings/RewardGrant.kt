/*
 * Pairs a reward type string with its Long amount, compared by value.
 */
package com.jalnorix.app.settings

data class RewardGrant(
    val type: String,
    val amount: Long,
)
