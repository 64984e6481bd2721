/*
 * A popup menu for the browser that exposes six optional click callbacks, assigned by the host
 * after construction. Each item runs its callback and then schedules dismissal 150 ms later. show
 * measures the content at its natural size in screen coordinates. It places the popup so its right
 * edge sits 5 dp past the anchor's right edge and its bottom meets the footer's top.
 * setFavoriteState shows or hides the favorite item and switches its icon and label.
 */
package com.jalnorix.app.browser

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import com.jalnorix.app.R
import com.jalnorix.app.databinding.DialogBrowserMenuBinding

class BrowserMenuDialog(private val activity: Activity) : PopupWindow(activity) {

    private val binding = DialogBrowserMenuBinding.inflate(LayoutInflater.from(activity))

    /**
     * When a callback is left null, tapping its item only dismisses the popup.
     */
    var onShareClick: (() -> Unit)? = null
    var onAddToHomeClick: (() -> Unit)? = null
    var onFavoriteClick: (() -> Unit)? = null
    var onDisplaySettingsClick: (() -> Unit)? = null
    var onFeedbackClick: (() -> Unit)? = null
    var onTabsClick: (() -> Unit)? = null

    init {
        contentView = binding.root
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        isOutsideTouchable = true
        isFocusable = true
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        elevation = dp(8).toFloat()

        bind(binding.menuShare) { onShareClick?.invoke() }
        bind(binding.menuAddToHome) { onAddToHomeClick?.invoke() }
        bind(binding.menuFavorite) { onFavoriteClick?.invoke() }
        bind(binding.menuDisplaySettings) { onDisplaySettingsClick?.invoke() }
        bind(binding.menuWebFeedback) { onFeedbackClick?.invoke() }
        bind(binding.menuTabs) { onTabsClick?.invoke() }
    }

    fun setFavoriteState(available: Boolean, favorite: Boolean) {
        binding.menuFavorite.visibility = if (available) View.VISIBLE else View.GONE
        binding.favoriteIcon.setImageResource(
            if (favorite) R.drawable.ic_browser_menu_favorite_yes
            else R.drawable.ic_browser_menu_favorite_no,
        )
        binding.favoriteText.text = if (favorite) "Remove Favorite" else "Add Favorite"
    }

    fun show(anchor: View, footer: View) {
        // The popup has not been laid out yet and uses WRAP_CONTENT, so an unspecified measure
        // gives the natural size that x and y need.
        contentView.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        )
        val anchorLocation = IntArray(2)
        val footerLocation = IntArray(2)
        anchor.getLocationOnScreen(anchorLocation)
        footer.getLocationOnScreen(footerLocation)
        val margin = dp(5)
        // For example, with the anchor at x=900, width 100, density 3 (margin 15) and content 600
        // wide, x = 900+100+15−600 = 415.
        val x = anchorLocation[0] + anchor.width + margin - contentView.measuredWidth
        val y = footerLocation[1] - contentView.measuredHeight
        showAtLocation(anchor, Gravity.TOP or Gravity.START, x, y)
    }

    private fun bind(view: View, action: () -> Unit) {
        view.setOnClickListener {
            action()
            // The callback runs before dismissal is posted on the item view, so it still sees the
            // popup showing.
            view.postDelayed({ dismiss() }, 150L)
        }
    }

    /**
     * Adding 0.5 rounds to the nearest pixel: 5 dp at density 2.75 gives 14.25, which truncates to
     * 14.
     */
    private fun dp(value: Int): Int =
        (value * activity.resources.displayMetrics.density + 0.5f).toInt()
}
