package com.jalnorix.app.home

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.jalnorix.app.R
import com.jalnorix.app.browser.BrowserActivity
import com.jalnorix.app.databinding.FragmentDiscoverBinding
import com.jalnorix.app.databinding.ItemDiscoverSiteBinding
import com.jalnorix.app.engine.GeckoEngineProvider
import org.mozilla.geckoview.GeckoSession

/**
 * Discover tab: a row of sites per channel, a live preview of the chosen site, and a tap on the
 * preview opens that site in the browser.
 */
class DiscoverFragment : Fragment() {

    private data class Site(val labelRes: Int, val url: String, val iconRes: Int)

    private val channels = mapOf(
        DiscoverChannel.SOCIAL to listOf(
            Site(R.string.quick_x, "https://x.com", R.mipmap.ic_widget_fav_x),
            Site(R.string.quick_reddit, "https://www.reddit.com", R.drawable.ic_site_reddit),
            Site(R.string.quick_facebook, "https://www.facebook.com", R.mipmap.ic_widget_fav_facebook),
        ),
        DiscoverChannel.ARTICLES to listOf(
            Site(R.string.quick_featured, "https://immersivetranslate.com/featured/", R.mipmap.ic_featured_web_site),
            Site(R.string.quick_wikipedia, "https://en.wikipedia.org", R.mipmap.ic_widget_fav_wikipedia),
            Site(R.string.quick_ao3, "https://archiveofourown.org", R.mipmap.ic_widget_fav_ao3),
            Site(R.string.quick_manga, "https://mangadex.org", R.mipmap.ic_comics_web_site),
        ),
        DiscoverChannel.VIDEOS to listOf(
            Site(R.string.quick_youtube, "https://www.youtube.com", R.mipmap.ic_widget_fav_youtube),
        ),
    )

    private var _binding: FragmentDiscoverBinding? = null
    private val binding get() = _binding!!
    private var session: GeckoSession? = null
    private var selected: Site? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentDiscoverBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        GeckoEngineProvider.initialize(requireContext().applicationContext)
        session = GeckoSession().also {
            it.open(GeckoEngineProvider.runtime)
            binding.previewGeckoView.setSession(it)
        }

        DiscoverChannel.entries.forEach { binding.categoryTabs.addTab(binding.categoryTabs.newTab().setText(it.label)) }
        binding.categoryTabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = showChannel(DiscoverChannel.entries[tab.position])
            override fun onTabUnselected(tab: TabLayout.Tab) = Unit
            override fun onTabReselected(tab: TabLayout.Tab) = Unit
        })
        binding.previewGestureLayer.setOnClickListener {
            val site = selected ?: return@setOnClickListener
            startActivity(Intent(requireContext(), BrowserActivity::class.java).putExtra("url", site.url))
        }
        showChannel(DiscoverChannel.entries[0])
    }

    private fun showChannel(channel: DiscoverChannel) {
        val sites = channels.getValue(channel)
        binding.siteIconsRow.adapter = SiteAdapter(sites) { preview(it) }
        preview(sites.first())
    }

    private fun preview(site: Site) {
        if (site == selected) return
        selected = site
        session?.loadUri(site.url)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        session?.close()
        session = null
        selected = null
        _binding = null
    }

    private class SiteAdapter(
        private val sites: List<Site>,
        private val onClick: (Site) -> Unit
    ) : RecyclerView.Adapter<SiteAdapter.VH>() {

        class VH(val binding: ItemDiscoverSiteBinding) : RecyclerView.ViewHolder(binding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(ItemDiscoverSiteBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) {
            val site = sites[position]
            holder.binding.ivIcon.setImageResource(site.iconRes)
            holder.binding.tvLabel.setText(site.labelRes)
            // The spacers pad only the two ends of the row.
            holder.binding.vStart.visibility = if (position == 0) View.VISIBLE else View.GONE
            holder.binding.vEnd.visibility = if (position == sites.lastIndex) View.VISIBLE else View.GONE
            holder.binding.cardItem.setOnClickListener { onClick(site) }
        }

        override fun getItemCount(): Int = sites.size
    }
}
