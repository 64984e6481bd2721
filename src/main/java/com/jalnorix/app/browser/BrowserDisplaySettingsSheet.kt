/*
 * A bottom sheet where the user picks the app theme and bilingual or translation-only display,
 * toggles auto-translate, and opens the translation style screen. Each control writes to its
 * preference store as soon as it changes, with no separate save step. Both tab rows are built by
 * setupTabs from TabSpec lists, mapping a stored mode to a tab index and back; styleTab restyles a
 * tab through the binding kept in its custom view's tag. onStart forces the sheet fully expanded
 * and dims the window. It also colors the navigation bar to match night mode.
 */
package com.jalnorix.app.browser

import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.widget.ImageViewCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.tabs.TabLayout
import com.jalnorix.app.R
import com.jalnorix.app.databinding.BrowserDisplayTabViewBinding
import com.jalnorix.app.databinding.SheetBrowserDisplaySettingsBinding
import com.jalnorix.app.engine.AutoTranslateManager
import com.jalnorix.app.home.TranslateStyleActivity
import com.jalnorix.app.theme.ThemeManager
import com.jalnorix.app.translate.TranslationPreferences

class BrowserDisplaySettingsSheet : BottomSheetDialogFragment() {

    private var _binding: SheetBrowserDisplaySettingsBinding? = null
    /**
     * This throws IllegalStateException outside the span from onCreateView to onDestroyView,
     * because _binding is null there.
     */
    private val binding get() = checkNotNull(_binding)

    /**
     * A null icon hides the tab's icon view, and minTextWidthDp is converted to pixels to set the
     * title's minimum width.
     */
    private data class TabSpec(
        val title: String,
        @DrawableRes val icon: Int? = null,
        val minTextWidthDp: Int? = null,
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = SheetBrowserDisplaySettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val context = requireContext()
        binding.btnClose.setOnClickListener { dismiss() }
        setupThemeTabs()
        setupModeTabs()

        // The switch state is set before the listener is attached, so showing the stored value
        // does not call setEnabled again.
        binding.switchAutoTranslate.isChecked = AutoTranslateManager.isEnabled(context)
        binding.switchAutoTranslate.setOnCheckedChangeListener { _, isChecked ->
            AutoTranslateManager.setEnabled(context, isChecked)
        }
        binding.rowTranslateStyle.setOnClickListener {
            startActivity(Intent(context, TranslateStyleActivity::class.java))
        }
    }

    override fun onStart() {
        super.onStart()
        // If the dialog is not a BottomSheetDialog, no expansion or window styling is applied.
        val dialog = dialog as? BottomSheetDialog ?: return
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        dialog.behavior.skipCollapsed = true

        // Clearing the material sheet frame's background leaves only the inflated layout's own
        // background visible.
        dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            ?.background = ColorDrawable(Color.TRANSPARENT)

        val window = dialog.window ?: return
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window.setDimAmount(0.6f)
        // This reads the current configuration's night bits, not ThemeManager's stored mode.
        val isDark = (resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        val bg = if (isDark) "#121212" else "#FFFFFF"
        window.navigationBarColor = Color.parseColor(bg)
        window.isNavigationBarContrastEnforced = false
        WindowCompat.getInsetsController(window, window.decorView)
            .isAppearanceLightNavigationBars = !isDark
    }

    private fun setupThemeTabs() {
        val context = requireContext()
        // ThemeManager modes: 0 = follow system, 1 = light, 2 = dark
        val mode = ThemeManager.getMode(context)
        // The tab order is Dark, Light, Follow System, so mode 2 selects index 0 and mode 1
        // selects index 1; any other value, including 0, selects Follow System.
        val selectedIndex = when (mode) {
            1 -> 1
            2 -> 0
            else -> 2
        }

        setupTabs(
            tabLayout = binding.themeTabs,
            specs = listOf(
                TabSpec("Dark", R.drawable.ic_browser_display_dark),
                TabSpec("Light", R.drawable.ic_browser_display_light, minTextWidthDp = 32),
                TabSpec("Follow System", R.drawable.ic_browser_display_auto),
            ),
            selectedIndex = selectedIndex,
        ) { index ->
            val targetMode = when (index) {
                // This is the inverse of the mapping above; for example, tapping index 0 stores
                // mode 2.
                0 -> 2
                1 -> 1
                else -> 0
            }
            ThemeManager.setMode(context, targetMode)
        }
    }

    private fun setupModeTabs() {
        val context = requireContext()
        val mode = TranslationPreferences.getMode(context)
        // The when is exhaustive over the enum, so a new Mode value will not compile until it is
        // mapped here.
        val selectedIndex = when (mode) {
            TranslationPreferences.Mode.BILINGUAL -> 0
            TranslationPreferences.Mode.TARGET_ONLY -> 1
        }

        setupTabs(
            tabLayout = binding.modeTabs,
            specs = listOf(
                TabSpec("Bilingual"),
                TabSpec("Translation only"),
            ),
            selectedIndex = selectedIndex,
        ) { index ->
            val targetMode = when (index) {
                0 -> TranslationPreferences.Mode.BILINGUAL
                else -> TranslationPreferences.Mode.TARGET_ONLY
            }
            TranslationPreferences.setMode(context, targetMode)
        }
    }

    private fun setupTabs(
        tabLayout: TabLayout,
        specs: List<TabSpec>,
        selectedIndex: Int,
        onSelected: (Int) -> Unit,
    ) {
        // Tabs are added with setSelected false, so building the row does not select a tab or run
        // any callback.
        tabLayout.removeAllTabs()
        specs.forEach { spec ->
            val tabBinding = BrowserDisplayTabViewBinding.inflate(layoutInflater)
            tabBinding.tabTitle.text = spec.title
            spec.minTextWidthDp?.let {
                tabBinding.tabTitle.minWidth = (it * resources.displayMetrics.density).toInt()
            }
            if (spec.icon == null) {
                tabBinding.tabIcon.visibility = View.GONE
            } else {
                tabBinding.tabIcon.setImageResource(spec.icon)
            }
            // The binding is stored on the root view so styleTab can get the title and icon back
            // from the tab's custom view.
            tabBinding.root.tag = tabBinding
            val tab = tabLayout.newTab().setCustomView(tabBinding.root)
            tabLayout.addTab(tab, false)
        }

        // The selection happens before the listener is attached, so it does not call onSelected or
        // rewrite the stored mode. For that reason every tab is styled here directly. An
        // out-of-range index gives a null tab, which leaves all tabs unselected and plain.
        tabLayout.getTabAt(selectedIndex)?.select()
        for (i in specs.indices) {
            styleTab(tabLayout.getTabAt(i), i == selectedIndex)
        }

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                styleTab(tab, true)
                onSelected(tab.position)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                styleTab(tab, false)
            }

            // Tapping the already selected tab changes nothing and saves nothing.
            override fun onTabReselected(tab: TabLayout.Tab) = Unit
        })
    }

    private fun styleTab(tab: TabLayout.Tab?, selected: Boolean) {
        val root = tab?.customView ?: return
        // Custom views not built by setupTabs carry no binding tag and are left unstyled.
        val tabBinding = root.tag as? BrowserDisplayTabViewBinding ?: return
        tabBinding.tabTitle.setTypeface(null, if (selected) Typeface.BOLD else Typeface.NORMAL)
        val textColor = ContextCompat.getColor(
            requireContext(),
            if (selected) {
                R.color.browser_display_tab_selected_text
            } else {
                R.color.browser_display_tab_text
            },
        )
        tabBinding.tabTitle.setTextColor(textColor)
        // The icon is tinted with the same color as the title; a hidden icon is tinted too, with
        // no visible effect.
        ImageViewCompat.setImageTintList(tabBinding.tabIcon, ColorStateList.valueOf(textColor))
    }

    override fun onDestroyView() {
        // Clearing _binding releases the view references when the sheet's view is destroyed.
        _binding = null
        super.onDestroyView()
    }
}
