/*
 * Parsed reward tasks and per-type totals from RewardsProtocol.parse.
 */
package com.jalnorix.app.settings

data class RewardsState(
    val tasks: List<RewardTask>,
    val overview: List<RewardOverview>
)
