/*
 * Extension used by bottom-sheet dialogs, such as LanguagePickerDialog's show listener, to restyle
 * their window's dimming and navigation bar.
 */
package com.jalnorix.app.home

import android.graphics.Color
import android.view.WindowManager
import androidx.core.view.WindowCompat
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * 统一弹层窗口样式：背景变暗，导航栏染为纯黑并关掉系统对比层。
 */
fun BottomSheetDialog.alignOriginalWindow() {
    // Leaves the dialog untouched when it has no window.
    val window = window ?: return
    window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
    window.setDimAmount(0.6f)
    window.navigationBarColor = Color.BLACK
    window.isNavigationBarContrastEnforced = false
    WindowCompat.getInsetsController(window, window.decorView)
        .isAppearanceLightNavigationBars = false
}
