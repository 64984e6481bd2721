/*
 * A horizontal strip of translation-service icons that overlap one another. setServices rebuilds
 * the children from a list of ids. onMeasure gives each child a fixed square size and sizes the
 * strip from the child count. onLayout places each icon one step to the right of the last.
 */
package com.jalnorix.app.home

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import com.jalnorix.app.R

class SelectedServiceIconsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {

    /**
     * Icons are 26dp wide but spaced 20dp apart, so each one covers the right 6dp of the icon
     * before it.
     */
    private val iconSize = dp(26)
    private val iconStep = dp(20)

    /**
     * Children are rebuilt on every call, so passing the same list again does not add duplicates.
     */
    fun setServices(serviceIds: List<String>) {
        removeAllViews()
        serviceIds.forEach { id ->
            addView(AppCompatImageView(context).apply {
                setImageResource(iconFor(id))
                scaleType = ImageView.ScaleType.CENTER_CROP
                contentDescription = id
            })
        }
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // An EXACTLY spec pins every icon to iconSize whatever its drawable's size.
        val childSpec = MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY)
        for (index in 0 until childCount) getChildAt(index).measure(childSpec, childSpec)
        val count = childCount
        // Icons overlap: each one starts iconStep after the previous one.
        val measuredWidth = if (count == 0) 0 else iconSize + iconStep * (count - 1)
        // resolveSize lets the parent's spec cap or fix these sizes. At density 1, three icons ask
        // for 26 + 20*2 = 66 px wide by 26 px tall.
        setMeasuredDimension(
            resolveSize(measuredWidth, widthMeasureSpec),
            resolveSize(iconSize, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        for (index in 0 until childCount) {
            // Later children are drawn on top. At density 1, index 2 spans x 40 to 66.
            val start = index * iconStep
            getChildAt(index).layout(start, 0, start + iconSize, iconSize)
        }
    }

    /**
     * Rounds to the nearest pixel: 26dp at density 2.625 is 68.25 + 0.5 = 68.75, which truncates
     * to 68.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()

    companion object {
        // Some ids share an icon. Any id not listed, including an empty one, gets the generic
        // drawable.
        fun iconFor(id: String): Int = when (id) {
            "google" -> R.mipmap.ic_service_google
            "openai", "imt_gpt" -> R.mipmap.ic_service_openai
            "deepl" -> R.mipmap.ic_service_deepl
            "microsoft" -> R.drawable.ic_service_microsoft
            "imt_zhipu" -> R.mipmap.ic_service_zhipu
            "imt_gemini" -> R.mipmap.ic_service_gemini
            "imt_qwen" -> R.mipmap.ic_service_qwen
            "imt_claude" -> R.mipmap.ic_service_claude
            "imt_deepseek" -> R.mipmap.ic_service_deepseek
            "imt_plamo" -> R.mipmap.ic_service_plamo
            "imt_babelfast" -> R.mipmap.ic_service_babel
            "imt_grok" -> R.mipmap.ic_service_grok
            "imt_hymt" -> R.mipmap.ic_service_free
            else -> R.drawable.ic_service_generic
        }
    }
}
