package com.jalnorix.app.account

import com.jalnorix.app.account.SubscriptionManager.Feature
import com.jalnorix.app.account.SubscriptionManager.Plan
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccountRulesTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun ms(iso: String) = Instant.parse(iso).toEpochMilli()

    private fun saveUser(subscription: String?) = AccountManager.saveSession(
        "tk", null, JSONObject().put("email", "a@b.c").apply { if (subscription != null) put("subscription", JSONObject(subscription)) }
    )

    @Test
    fun expiryParsingAcceptsEachFormAndAnUnreadableExpiryNeverExpires() {
        val now = ms("2030-06-15T12:00:00Z")
        val expired = listOf("1718000000", "1718000000000", "2030-06-15T11:59:59Z", "2030-06-15T13:00:00+02:00",
            "2030-06-15T12:00:00", "2030-06-14", "0", " 2030-06-15T12:00:00Z ")
        val valid = listOf("1907800000", "2030-06-15T12:00:01Z", "2030-06-15T12:00:00-01:00", "2030-06-15", "", "null", "NULL", "soon", null)
        expired.forEach { assertTrue(it, AccountManager.isSubscriptionExpired(it, now)) }
        valid.forEach { assertFalse("$it", AccountManager.isSubscriptionExpired(it, now)) }
    }

    @Test
    fun memberLevelFallsBackToFree() {
        saveUser(null)
        assertEquals("free", AccountManager.getMemberLevel())
        saveUser("""{"expiredAt":"2999-01-01"}""")
        assertEquals("free", AccountManager.getMemberLevel())
        saveUser("""{"memberShip":"pro","expiredAt":"2001-01-01"}""")
        assertEquals("free", AccountManager.getMemberLevel())
        assertEquals(Plan.FREE, SubscriptionManager.getCurrentPlan(context))
        saveUser("""{"memberShip":"pro","expiredAt":null}""")
        assertEquals("pro", AccountManager.getMemberLevel())
        AccountManager.logout()
        assertEquals("free", AccountManager.getMemberLevel())
    }

    @Test
    fun sessionRefreshPolicyKeepsOnlyALiveCachedSubscriptionForTheSameToken() {
        assertTrue(SessionRefreshPolicy.shouldApply("a", "a"))
        assertFalse(SessionRefreshPolicy.shouldApply("a", "b"))
        assertFalse(SessionRefreshPolicy.shouldApply("", ""))
        assertFalse(SessionRefreshPolicy.shouldApply(null, null))
        assertTrue(SessionRefreshPolicy.shouldPreserveSubscription(false, true, false))
        assertFalse(SessionRefreshPolicy.shouldPreserveSubscription(true, true, false))
        assertFalse(SessionRefreshPolicy.shouldPreserveSubscription(false, true, true))
        assertFalse(SessionRefreshPolicy.shouldPreserveSubscription(false, false, true))

        val live = JSONObject().put("subscription", JSONObject().put("memberShip", "pro").put("expiredAt", "2999-01-01"))
        val dead = JSONObject().put("subscription", JSONObject().put("memberShip", "pro").put("expiredAt", "2001-01-01"))
        val refreshed = JSONObject().put("email", "new@b.c")
        assertEquals("pro", AccountManager.mergeRefreshedUser(live, refreshed).getJSONObject("subscription").getString("memberShip"))
        assertFalse(AccountManager.mergeRefreshedUser(dead, refreshed).has("subscription"))
        val free = JSONObject().put("subscription", JSONObject().put("memberShip", "free"))
        assertEquals("free", AccountManager.mergeRefreshedUser(live, free).getJSONObject("subscription").getString("memberShip"))

        // A refresh started under another token is dropped.
        saveUser(null)
        assertFalse(AccountManager.updateUserInfoForSession("old", JSONObject(live.toString())))
        assertEquals("free", AccountManager.getMemberLevel())
    }

    @Test
    fun subscriptionLevelsGateFeatures() {
        fun plan(level: String): Plan {
            saveUser("""{"memberShip":"$level"}""")
            return SubscriptionManager.getCurrentPlan(context)
        }
        assertEquals(Plan.PRO_YEARLY, plan("pro_yearly"))
        assertEquals(Plan.FREE, plan("gold"))
        assertFalse(SubscriptionManager.hasFeature(context, Feature.IMAGE_TRANSLATE))
        assertTrue(SubscriptionManager.hasFeature(context, Feature.CUSTOM_API))
        assertFalse(SubscriptionManager.isPro(context))
        assertEquals(Plan.TRIAL, plan("trial"))
        assertTrue(SubscriptionManager.hasFeature(context, Feature.CLOUD_SYNC))
        assertFalse(SubscriptionManager.hasFeature(context, Feature.PARALLEL_TRANSLATE))
        assertFalse(SubscriptionManager.isPremium(context))
        assertEquals(Plan.PREMIUM, plan("premium"))
        assertTrue(Feature.entries.all { SubscriptionManager.hasFeature(context, it) })
        assertEquals(listOf(Plan.PRO, Plan.PRO_YEARLY, Plan.TRIAL, Plan.PREMIUM), SubscriptionManager.getAvailablePlans())
        var denied = false
        SubscriptionManager.requireFeature(context, Feature.TEAM_SHARE, onGranted = {}, onDenied = { denied = true })
        assertFalse(denied)
    }
}
