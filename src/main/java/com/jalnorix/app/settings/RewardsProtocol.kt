/*
 * Converts a rewards JSON response into a RewardsState and maps task keys and reward types to
 * display text. parse reads tasks from data.groupViews[].taskItems[] and totals from
 * data.rewardViews[]. It uses parseRewards for each task's grants and forEachObject to skip
 * non-object entries. Missing sections give empty lists, not errors.
 */
package com.jalnorix.app.settings

import org.json.JSONArray
import org.json.JSONObject

object RewardsProtocol {
    fun parse(response: JSONObject): RewardsState {
        val data = response.optJSONObject("data") ?: JSONObject()
        // If several groups hold tasks with the same key, distinctBy keeps the first one.
        val tasks = buildList {
            // This returns only from buildList, so tasks is empty but the overview is still
            // parsed.
            val groupViews = data.optJSONArray("groupViews") ?: return@buildList
            for (i in 0 until groupViews.length()) {
                val group = groupViews.optJSONObject(i) ?: continue
                val taskItems = group.optJSONArray("taskItems") ?: continue
                forEachObject(taskItems) { item ->
                    val config = item.optJSONObject("taskConfig") ?: JSONObject()
                    val key = config.optString("taskKey").trim()
                    if (key.isNotEmpty()) {
                        // enabled defaults to true when absent, while completed and taken default
                        // to false.
                        add(
                            RewardTask(
                                key = key,
                                name = config.optString("taskName").trim(),
                                description = config.optString("taskDescription").trim(),
                                completed = item.optBoolean("completed", false),
                                taken = item.optBoolean("taken", false),
                                enabled = item.optBoolean("enabled", true),
                                rewards = parseRewards(config.opt("rewards"))
                            )
                        )
                    }
                }
            }
        }
            .distinctBy { it.key }

        val overview = buildList {
            forEachObject(data.optJSONArray("rewardViews")) { item ->
                val type = item.optString("rewardType").trim()
                if (type.isNotEmpty()) {
                    add(
                        RewardOverview(
                            type = type,
                            completedAmount = item.optLong("completedAmount", 0L),
                            totalAmount = item.optLong("rewardTotalAmount", 0L)
                        )
                    )
                }
            }
        }
        return RewardsState(tasks, overview)
    }

    /**
     * Takes an array or a single object; any other value, null included, gives no grants. Entries
     * with a blank rewardType are skipped, and a missing amount becomes 0.
     */
    private fun parseRewards(raw: Any?): List<RewardGrant> {
        val rewards = when (raw) {
            is JSONArray -> buildList {
                for (i in 0 until raw.length()) {
                    raw.optJSONObject(i)?.let(::add)
                }
            }
            is JSONObject -> listOf(raw)
            else -> emptyList()
        }
        return rewards.mapNotNull { reward ->
            val type = reward.optString("rewardType").trim()
            if (type.isEmpty()) null else RewardGrant(type, reward.optLong("rewardAmount", 0L))
        }
    }

    /**
     * Other keys fall back to the name, then the description, then the key, taking the first that
     * is not blank.
     */
    fun taskTitle(task: RewardTask): String = when (task.key) {
        "line_1", "translate_line_1" -> "Text Translation Reward"
        "translate_web_2" -> "Web Translation Reward"
        "pdf_1", "translate_pdf_1" -> "PDF Translation Reward"
        "video_1", "translate_video_1" -> "Video Translation Reward"
        "translate_web_1" -> "First Translation Reward"
        else -> task.name.ifBlank { task.description.ifBlank { task.key } }
    }

    /**
     * Unknown types become readable, e.g. "bonus_credit" becomes "Bonus credit".
     */
    fun rewardTypeName(type: String): String = when (type) {
        "ai_token" -> "Advanced Translation Model Token"
        "pdf_token" -> "PDF Translation Token"
        "video_token" -> "Video Translation Token"
        else -> type.replace('_', ' ').replaceFirstChar { it.uppercase() }
    }

    /**
     * A null array is ignored, so callers need no null check.
     */
    private inline fun forEachObject(array: JSONArray?, block: (JSONObject) -> Unit) {
        if (array == null) return
        for (i in 0 until array.length()) {
            array.optJSONObject(i)?.let(block)
        }
    }
}
