/*
 * Checks the rewards screen against the test server. A failed first load shows a status message
 * and a retry button, and a retry lists four tasks. Claiming a task flips its button and raises
 * the token total in the overview. Rows are found by the title in their first child, and each
 * row's action button is its last child.
 */
package com.jalnorix.app.settings

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.jalnorix.app.R
import com.jalnorix.app.TestServer
import com.jalnorix.app.account.signIn
import com.jalnorix.app.account.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RewardsScreenTest {
    @Test
    fun listsNoviceTasksRetriesAfterAFailureAndClaimsAReward() {
        // A user is signed in before the screen loads its tasks.
        signIn("bob@example.com", "bob-pass-2")
        // failNext makes the next request to this path answer 503, so the first load fails and the
        // retry succeeds.
        TestServer.server.failNext("/v1/novice-tasks", 503, "busy")
        val rewards = buildActivity(RewardsActivity::class.java).setup().get()
        val retry = rewards.findViewById<View>(R.id.btnRetry)
        waitUntil { retry.visibility == View.VISIBLE }
        assertEquals("加载奖励中心失败，请检查网络后重试", rewards.findViewById<TextView>(R.id.tvStatus).text.toString())

        retry.performClick()
        val tasks = rewards.findViewById<LinearLayout>(R.id.tasksContainer)
        // The task list has four rows.
        waitUntil { tasks.childCount == 4 }
        fun row(title: String) = (0 until tasks.childCount).map { tasks.getChildAt(it) as ViewGroup }
            .first { (it.getChildAt(0) as TextView).text == title }
        fun button(title: String) = row(title).let { it.getChildAt(it.childCount - 1) as Button }
        fun overview() = rewards.findViewById<LinearLayout>(R.id.overviewContainer).let { o ->
            (0 until o.childCount).map { (o.getChildAt(it) as TextView).text.toString() }
        }
        // An unfinished task shows a disabled button.
        assertEquals("未完成", button("PDF Translation Reward").text)
        assertFalse(button("PDF Translation Reward").isEnabled)
        // Overview lines read "<name>：已领取 <claimed> / <total>"; before any claim this one is 0 of
        // 1500.
        assertTrue(overview().contains("Advanced Translation Model Token：已领取 0 / 1500"))

        assertEquals("领取", button("Text Translation Reward").text)
        button("Text Translation Reward").performClick()
        // Waits for the claim round trip to relabel the button.
        waitUntil { button("Text Translation Reward").text == "已领取" }
        assertEquals("领取成功", ShadowToast.getTextOfLatestToast())
        assertFalse(button("Text Translation Reward").isEnabled)
        // Claiming one task leaves the other claimable tasks enabled.
        assertTrue(button("First Translation Reward").isEnabled)
        // This claim raises the claimed tokens from 0 to 1000 of 1500.
        assertTrue(overview().contains("Advanced Translation Model Token：已领取 1000 / 1500"))
    }
}
