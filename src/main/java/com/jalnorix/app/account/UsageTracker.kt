/*
 * Counts translated characters per calendar day and per calendar month in a private
 * SharedPreferences file, and checks them against plan limits. Every read and every record first
 * calls resetIfNewPeriod, which zeroes a counter when the stored day or month differs from the
 * current one. Counters therefore roll over on first access rather than on a timer. Limits depend
 * on SubscriptionManager.isPro, while canTranslate skips the check for isPremium users.
 */
package com.jalnorix.app.account

import android.content.Context
import android.content.SharedPreferences

import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter

object UsageTracker {

    private const val PREF_NAME = "usage_tracker"
    private const val KEY_DAILY_CHARS = "daily_chars"
    private const val KEY_DAILY_DATE = "daily_date"
    private const val KEY_MONTHLY_CHARS = "monthly_chars"
    private const val KEY_MONTHLY_MONTH = "monthly_month"

    const val FREE_DAILY_LIMIT = 5_000L
    const val FREE_MONTHLY_LIMIT = 100_000L
    const val PRO_DAILY_LIMIT = 500_000L
    const val PRO_MONTHLY_LIMIT = 10_000_000L

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * The reset runs first, so a count made on a new day starts from zero. Both counters go into
     * one apply, so they are written together, and a negative chars lowers them.
     */
    fun record(context: Context, chars: Int) {
        val prefs = prefs(context)
        resetIfNewPeriod(prefs)
        prefs.edit()
            .putLong(KEY_DAILY_CHARS, prefs.getLong(KEY_DAILY_CHARS, 0) + chars)
            .putLong(KEY_MONTHLY_CHARS, prefs.getLong(KEY_MONTHLY_CHARS, 0) + chars)
            .apply()
    }

    fun getDailyUsed(context: Context): Long {
        val prefs = prefs(context)
        resetIfNewPeriod(prefs)
        // Reading right after the reset sees the zeroed value, because apply updates the in-memory
        // preferences before writing to disk.
        return prefs.getLong(KEY_DAILY_CHARS, 0)
    }

    fun getMonthlyUsed(context: Context): Long {
        val prefs = prefs(context)
        resetIfNewPeriod(prefs)
        return prefs.getLong(KEY_MONTHLY_CHARS, 0)
    }

    fun getDailyLimit(context: Context): Long =
        if (SubscriptionManager.isPro(context)) PRO_DAILY_LIMIT else FREE_DAILY_LIMIT

    fun getMonthlyLimit(context: Context): Long =
        if (SubscriptionManager.isPro(context)) PRO_MONTHLY_LIMIT else FREE_MONTHLY_LIMIT

    /**
     * Both projected totals must stay at or under their limits; a free user with 4,800 used today
     * who asks for 300 gets 5,100 > 5,000 and is refused.
     */
    fun canTranslate(context: Context, chars: Int): Boolean {
        if (SubscriptionManager.isPremium(context)) return true
        val daily = getDailyUsed(context) + chars
        val monthly = getMonthlyUsed(context) + chars
        return daily <= getDailyLimit(context) && monthly <= getMonthlyLimit(context)
    }

    fun getDailyProgress(context: Context): Float {
        val limit = getDailyLimit(context)
        if (limit <= 0) return 0f
        // For example, 2,500 of 5,000 gives 0.5, and usage above the limit is clamped to 1.
        return (getDailyUsed(context).toFloat() / limit).coerceIn(0f, 1f)
    }

    fun getMonthlyProgress(context: Context): Float {
        val limit = getMonthlyLimit(context)
        if (limit <= 0) return 0f
        return (getMonthlyUsed(context).toFloat() / limit).coerceIn(0f, 1f)
    }

    /**
     * The day is stored as "yyyy-MM-dd" and the month as "yyyy-MM". A missing value on first run
     * also differs from today, so the first call initializes both, and any change of the date
     * string, forward or back, triggers a reset.
     */
    private fun resetIfNewPeriod(prefs: SharedPreferences) {
        val today = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)
        val month = YearMonth.now().format(DateTimeFormatter.ofPattern("yyyy-MM"))
        val storedDate = prefs.getString(KEY_DAILY_DATE, null)
        val storedMonth = prefs.getString(KEY_MONTHLY_MONTH, null)
        val editor = prefs.edit()
        if (storedDate != today) {
            editor.putString(KEY_DAILY_DATE, today)
            editor.putLong(KEY_DAILY_CHARS, 0)
        }
        if (storedMonth != month) {
            editor.putString(KEY_MONTHLY_MONTH, month)
            editor.putLong(KEY_MONTHLY_CHARS, 0)
        }
        editor.apply()
    }
}
