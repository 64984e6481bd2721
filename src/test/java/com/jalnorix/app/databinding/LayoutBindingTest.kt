/*
 * Finds every generated binding class in the build output and inflates its layout into a
 * FrameLayout under the app theme. For each class it records a failure line, and the test fails
 * listing all of them at once.
 */
package com.jalnorix.app.databinding

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import com.jalnorix.app.R
import java.io.File
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Inflates every layout through its binding class: a missing view, a wrong view class or root fails. */
@RunWith(RobolectricTestRunner::class)
class LayoutBindingTest {

    @Test
    fun everyBindingInflatesItsLayout() {
        // The app theme is applied so theme attributes used by the layouts resolve when inflating.
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_JalnoRix)
        val inflater = LayoutInflater.from(context)
        // The path is relative to the working directory the tests run in and points at the
        // compiled binding classes.
        val names = File("target/classes/com/jalnorix/app/databinding").list()!!
            .filter { it.endsWith("Binding.class") }
            .map { it.removeSuffix(".class") }
        // Guards against an empty or wrong directory letting the test pass with nothing checked.
        assertTrue(names.size > 50)
        val failures = names.mapNotNull { name ->
            val type = Class.forName("com.jalnorix.app.databinding.$name")
            runCatching {
                val parent = FrameLayout(context)
                // Prefers the three-argument inflate with attachToParent false. Bindings that only
                // offer inflate(inflater, parent) fall back to that.
                val binding = type.methods.firstOrNull { it.name == "inflate" && it.parameterCount == 3 }
                    ?.invoke(null, inflater, parent, false)
                    ?: type.getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java)
                        .invoke(null, inflater, parent)
                assertNotNull(type.getMethod("getRoot").invoke(binding))
            }.exceptionOrNull()?.let { "$name: ${it.cause ?: it}" }
        }
        // Failures are gathered rather than thrown, so one run reports every broken layout. Each
        // line shows the cause an InvocationTargetException wraps.
        assertTrue(failures.joinToString("\n"), failures.isEmpty())
    }
}
