/*
 * Binds one list of MediaItem entries as either quote rows or native ad rows. An entry whose count
 * is 2 becomes an ad row; any other entry becomes a quote row showing its url as the title and its
 * thumbnail loaded through Glide. Ad rows take no content from their entry: each draws the next
 * native ad from AppConfig.videoAds and fills the ad layout through populateAdView. Because ads
 * take ordinary slots in the list, getItemCount is just the list size, and an ad slot never shows
 * the quote data that entry holds.
 */
package com.gardaria.nepalistatus.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.gardaria.nepalistatus.R
import com.gardaria.nepalistatus.fragment.LatestFragment
import com.gardaria.nepalistatus.fragment.PopularFragment
import com.gardaria.nepalistatus.utils.AdViewHolder
import com.gardaria.nepalistatus.utils.AppConfig
import com.gardaria.nepalistatus.utils.MediaItem

/**
 * Mixes quote rows and native ad rows in one list. Fragment must be LatestFragment or
 * PopularFragment for image taps to do anything.
 */
class QuotesAdapter(
    private val context: Context,
    private val quotes: ArrayList<MediaItem>,
    private val fragment: Fragment
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Index into the shared AppConfig.videoAds list. It moves with bind order, not list
     * position, so scrolling back can show a different ad in the same row.
     */
    private var adPosition = 0

    inner class QuoteViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.lblTitle)
        val image: ImageView = view.findViewById(R.id.image)
    }

    /**
     * View type 1 inflates the unified native ad layout, wrapped in AdViewHolder; every other type
     * gets a row_latest quote row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            1 -> {
                val unifiedNativeLayoutView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.ad_unified, parent, false)
                AdViewHolder(unifiedNativeLayoutView)
            }
            else -> {
                val itemView =
                    LayoutInflater.from(parent.context).inflate(R.layout.row_latest, parent, false)
                QuoteViewHolder(itemView)
            }
        }

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            0 -> {
                holder as QuoteViewHolder
                holder.title.setText(quotes.get(position).url)
                Glide.with(context).load(quotes.get(position).thumbnail)
                    .into(holder.image)
                // The listener captures the position from this bind, so a tap reports that index
                // to the fragment even if rows have shifted without a rebind.
                holder.image.setOnClickListener {
                    if (fragment is LatestFragment) {
                        fragment.onVideoSelected(position)
                    } else if (fragment is PopularFragment) {
                        fragment.onVideoClicked(position)
                    }

                }
            }
            // Example with three ads loaded: successive ad-row binds use indices 0, 1 and 2, then
            // the wrap below sends the fourth back to 0.
            1 -> {
                // After the last ad the rows start again at the first.
                if (adPosition >= AppConfig.videoAds.size) adPosition = 0
                // With an empty ad list this test fails and nothing is set on the row, so it keeps
                // whatever its ad view last showed or its inflated defaults.
                if (adPosition < AppConfig.videoAds.size) {
                    val nativeAd = AppConfig.videoAds[adPosition]
                    populateAdView(nativeAd, (holder as AdViewHolder).adView)
                    adPosition++
                } else {
                    adPosition = 0
                }
            }
            else -> {
                holder as QuoteViewHolder
                holder.title.setText(quotes.get(position).url)
                Glide.with(context).load(quotes.get(position).thumbnail)
                    .into(holder.image)
            }
        }

    }

    override fun getItemCount(): Int {
        return quotes.size
    }

    /**
     * Example: an entry with count 2 at position 4 returns 1 and is bound as an ad, while counts
     * 0, 1 or 3 return 0 and show as quotes.
     */
    override fun getItemViewType(position: Int): Int {
        return if (quotes[position].count == 2) {
            1
        } else {
            0
        }
    }

    companion object {
        /**
         * Copies each asset of the native ad into the matching child view of the ad view. Those
         * child views must already be assigned and of the cast types, or the casts throw.
         */
        fun populateAdView(nativeAd: UnifiedNativeAd, view: UnifiedNativeAdView) {
            (view.headlineView as TextView).text = nativeAd!!.headline
            (view.bodyView as TextView).text = nativeAd!!.body
            (view.callToActionView as Button).text = nativeAd!!.callToAction
            val icon = nativeAd!!.icon
            // Null optional assets are set INVISIBLE rather than GONE, so they keep their space
            // and the ad layout stays the same size from ad to ad.
            if (icon == null) {
                view.iconView.setVisibility(View.INVISIBLE)
            } else {
                (view.iconView as ImageView)
                    .setImageDrawable(icon!!.drawable)
                view.iconView.setVisibility(View.VISIBLE)
            }
            if (nativeAd!!.price == null) {
                view.priceView.setVisibility(View.INVISIBLE)
            } else {
                view.priceView.setVisibility(View.VISIBLE)
                (view.priceView as TextView).text = nativeAd!!.price
            }
            if (nativeAd!!.store == null) {
                view.storeView.setVisibility(View.INVISIBLE)
            } else {
                view.storeView.setVisibility(View.VISIBLE)
                (view.storeView as TextView).text = nativeAd!!.store
            }
            if (nativeAd!!.starRating == null) {
                view.starRatingView.setVisibility(View.INVISIBLE)
            } else {
                (view.starRatingView as RatingBar)
                    .rating = nativeAd!!.starRating!!.toFloat()
                view.starRatingView.setVisibility(View.VISIBLE)
            }
            if (nativeAd!!.advertiser == null) {
                view.advertiserView.setVisibility(View.INVISIBLE)
            } else {
                (view.advertiserView as TextView).text = nativeAd!!.advertiser
                view.advertiserView.setVisibility(View.VISIBLE)
            }
            // The ad is handed to the view only after every asset view has been filled.
            view.setNativeAd(nativeAd!!)
        }
    }
}
