/*
 * Shows the home screen: a search card that opens the browser, a heading whose final part is
 * colored, and a grid of quick-access sites. onViewCreated builds the heading and the adapter.
 * applyHomepageAppearance then reads the saved icon-size preference to set the column count, grid
 * padding and icon size. onResume repeats that step so a change made on the settings screen shows
 * on return. A site with a URL opens BrowserActivity with a "url" extra, while the entry with an
 * empty URL opens FavoritesActivity.
 */
package com.jalnorix.app.home

import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalnorix.app.R
import com.jalnorix.app.browser.BrowserActivity
import com.jalnorix.app.browser.FavoritesActivity
import com.jalnorix.app.databinding.FragmentHomeBinding
import kotlin.math.roundToInt

class HomeFragment : Fragment() {

    data class QuickSite(
        val labelRes: Int,
        val url: String,
        val iconRes: Int
    )

    /**
     * Holds the view binding only while the view exists; it is cleared in onDestroyView so the
     * fragment keeps no views after they are torn down.
     */
    private var _binding: FragmentHomeBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, so use it only while the view is
     * alive.
     */
    private val binding get() = _binding!!
    /**
     * Set in onViewCreated; onResume checks isInitialized before touching it.
     */
    private lateinit var quickAccessAdapter: QuickAccessAdapter

    /**
     * The grid shows sites in this order. The last entry has an empty URL, which the click handler
     * treats as the favorites shortcut rather than a page to load.
     */
    private val sites = listOf(
        QuickSite(R.string.quick_featured, "https://immersivetranslate.com/featured/", R.mipmap.ic_featured_web_site),
        QuickSite(R.string.quick_manga, "https://mangadex.org", R.mipmap.ic_comics_web_site),
        QuickSite(R.string.quick_youtube, "https://www.youtube.com", R.mipmap.ic_widget_fav_youtube),
        QuickSite(R.string.quick_x, "https://x.com", R.mipmap.ic_widget_fav_x),
        QuickSite(R.string.quick_reddit, "https://www.reddit.com", R.drawable.ic_site_reddit),
        QuickSite(R.string.quick_wikipedia, "https://en.wikipedia.org", R.mipmap.ic_widget_fav_wikipedia),
        QuickSite(R.string.quick_ao3, "https://archiveofourown.org", R.mipmap.ic_widget_fav_ao3),
        QuickSite(R.string.quick_facebook, "https://www.facebook.com", R.mipmap.ic_widget_fav_facebook),
        QuickSite(R.string.quick_amazon, "https://www.amazon.com", R.mipmap.ic_widget_fav_amazon),
        QuickSite(R.string.favorites, "", R.mipmap.ic_widget_fav)
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentHomeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Search bar tap → open browser
        binding.searchCard.setOnClickListener {
            startActivity(Intent(requireContext(), BrowserActivity::class.java))
        }

        // Heading: the last part is highlighted
        val line1 = getString(R.string.home_heading_url)
        val line2 = getString(R.string.home_heading_start_ai)
        val line3 = getString(R.string.home_heading_immersive)
        // The first two parts are trimmed so the joins are exactly one space before the line break
        // and one space before the colored part, which is appended untrimmed.
        val heading = SpannableString("${line1.trimEnd()} \n${line2.trim()} $line3")
        // The span covers exactly line3: for a 30-character heading with a 6-character line3,
        // start is 24 and the span runs from 24 to 30.
        val start = heading.length - line3.length
        heading.setSpan(
            ForegroundColorSpan(0xFFEA4C89.toInt()),
            start, heading.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        binding.tvHomeHeading.text = heading

        // Quick access RecyclerView; an empty url opens the favorites
        quickAccessAdapter = QuickAccessAdapter(sites) { site ->
            if (site.url.isNotEmpty()) {
                val intent = Intent(requireContext(), BrowserActivity::class.java)
                intent.putExtra("url", site.url)
                startActivity(intent)
            } else {
                showFavorites()
            }
        }
        binding.quickAccessGrid.adapter = quickAccessAdapter
        // Applied at once because the adapter starts in large-icon mode and the grid needs a
        // layout manager with the right span count.
        applyHomepageAppearance()
    }

    override fun onResume() {
        super.onResume()
        // Skips the refresh when there is no view or no adapter yet. Otherwise it picks up a
        // preference changed while another activity was in front.
        if (_binding != null && this::quickAccessAdapter.isInitialized) {
            applyHomepageAppearance()
        }
    }

    private fun applyHomepageAppearance() {
        val useLargeIcons = HomeUiPreferences.useLargeIcons(requireContext())
        val columns = HomeUiPolicy.columnCount(useLargeIcons)
        val metrics = resources.displayMetrics
        // Padding is half a dp with large icons and one dp otherwise, rounded to whole pixels: at
        // density 2.0 that is 1 px or 2 px.
        val gridSpace = ((if (useLargeIcons) 0.5f else 1f) * metrics.density).roundToInt()

        binding.quickAccessGrid.setPaddingRelative(gridSpace, 0, gridSpace, 0)
        // A missing or non-grid layout manager gives a null span count, which never equals
        // columns, so a new GridLayoutManager is installed. An existing one with the right count
        // is kept.
        val layoutManager = binding.quickAccessGrid.layoutManager as? GridLayoutManager
        if (layoutManager?.spanCount != columns) {
            binding.quickAccessGrid.layoutManager = GridLayoutManager(requireContext(), columns)
        }
        // Items are only redrawn when the size flag actually changes.
        quickAccessAdapter.setLargeIcons(useLargeIcons)
    }

    private fun showFavorites() {
        startActivity(Intent(requireContext(), FavoritesActivity::class.java))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    // ── Adapter ──────────────────────────────────────────────────────────────

    private class QuickAccessAdapter(
        private val items: List<QuickSite>,
        private val onClick: (QuickSite) -> Unit
    ) : RecyclerView.Adapter<QuickAccessAdapter.VH>() {

        /**
         * Starts true, matching the preference default; setLargeIcons brings it in line with the
         * stored value.
         */
        private var largeIcons = true

        class VH(view: View) : RecyclerView.ViewHolder(view) {
            val iconContainer: View = view.findViewById(R.id.iconContainer)
            val icon: ImageView = view.findViewById(R.id.ivIcon)
            val label: TextView = view.findViewById(R.id.tvLabel)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_quick_access, parent, false)
            return VH(view)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            holder.icon.setImageResource(item.iconRes)
            holder.label.setText(item.labelRes)

            // Sizes are converted from dp on each bind: 55 dp at density 2.75 is 151.25, rounded
            // to 151 px.
            val density = holder.itemView.resources.displayMetrics.density
            fun dp(value: Int) = (value * density).roundToInt()
            val iconSize = dp(if (largeIcons) 55 else 48)

            // Assigning layoutParams back, rather than only mutating them, makes the view request
            // a new layout with the new size.
            holder.iconContainer.layoutParams = holder.iconContainer.layoutParams.apply {
                width = iconSize
                height = iconSize
            }
            holder.icon.layoutParams = holder.icon.layoutParams.apply {
                width = dp(if (largeIcons) 55 else 48)
                height = dp(if (largeIcons) 55 else 48)
            }

            // The listener is reset on each bind so a recycled holder reports the item now at its
            // position.
            holder.itemView.setOnClickListener { onClick(item) }
        }

        override fun getItemCount() = items.size

        fun setLargeIcons(enabled: Boolean) {
            if (largeIcons == enabled) return
            largeIcons = enabled
            // Rebinds every item so onBindViewHolder recomputes sizes with the new flag.
            notifyItemRangeChanged(0, itemCount)
        }
    }

}
