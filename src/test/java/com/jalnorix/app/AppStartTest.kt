package com.jalnorix.app

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.jalnorix.app.home.HomeActivity
import com.jalnorix.app.home.OnboardingActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The app's start, as Android does it: the Application, then the manifest's launcher activity. On a
 * first start the user goes through onboarding and agrees to the privacy terms on the screens.
 * `mvn -B test -Dtest=AppStartTest` runs it.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startOpensHomeWithItsTabs() {
        val home = startApp().get()
        val tabs = home.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tabLayout)
        assertEquals(
            listOf("Web", "发现", "工具"),
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.customView!!.findViewById<TextView>(R.id.tabLabel).text.toString() },
        )
    }

    companion object {
        /** Starts the launcher activity; a first start passes onboarding (3 pages) and the consent dialog. */
        fun startApp(agree: Boolean = true): ActivityController<HomeActivity> {
            val app = RuntimeEnvironment.getApplication()
            val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            // As Android does, an activity that finishes in onCreate goes no further.
            var home = Robolectric.buildActivity(HomeActivity::class.java, launcher).create()
            if (home.get().isFinishing) {
                home.destroy()
                val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java, shadowOf(home.get()).nextStartedActivity).setup().get()
                // The permission is granted up front, so the request on the last page answers at once.
                shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
                val next = onboarding.findViewById<TextView>(R.id.btnNext)
                repeat(3) { page ->
                    shadowOf(Looper.getMainLooper()).idle()
                    assertEquals(if (page == 2) "开始使用" else "下一步", next.text.toString())
                    next.performClick()
                }
                shadowOf(Looper.getMainLooper()).idle()
                home = Robolectric.buildActivity(HomeActivity::class.java, shadowOf(onboarding).nextStartedActivity).create()
            }
            home.start().postCreate(null).resume().visible()
            shadowOf(Looper.getMainLooper()).idle()
            val consent = ShadowDialog.getLatestDialog() as? AlertDialog
            if (consent != null && consent.isShowing) {
                consent.getButton(if (agree) DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE).performClick()
                shadowOf(Looper.getMainLooper()).idle()
            }
            return home
        }
    }
}
