/*
 * Describes one task with its status flags and reward grants.
 */
package com.jalnorix.app.settings

data class RewardTask(
    val key: String,
    val name: String,
    val description: String,
    val completed: Boolean,
    val taken: Boolean,
    val enabled: Boolean,
    val rewards: List<RewardGrant>,
) {
    /**
     * Claimable only if enabled, completed, not yet taken, with one or more rewards.
     */
    val canClaim: Boolean
        get() = enabled && completed && !taken && rewards.isNotEmpty()
}
