package com.gardaria.nepalistatus.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.gardaria.nepalistatus.R
import com.gardaria.nepalistatus.activity.ImageStatusActivity
import com.gardaria.nepalistatus.utils.AdViewHolder
import com.gardaria.nepalistatus.utils.AppConfig
import com.gardaria.nepalistatus.utils.TextItem

/**
 * Mixes image cells and native ad rows in one grid. Context must be the ImageStatusActivity, which
 * receives the taps.
 */
class WallpaperAdapter(
    private val context: Context,
    private val items: ArrayList<TextItem>
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Index into the shared AppConfig.videoAds list. It moves with bind order, not list position,
     * as in QuotesAdapter.
     */
    private var adPosition = 0

    inner class WallpaperViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.image)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // Viewtype 1 comes from getItemViewType, which returns it when an item's position is 2.
            1 -> {
                val unifiedNativeLayoutView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.ad_unified, parent, false)
                AdViewHolder(unifiedNativeLayoutView)
            }
            else -> {
                val itemView =
                    LayoutInflater.from(parent.context).inflate(R.layout.row_latest1, parent, false)
                WallpaperViewHolder(itemView)
            }
        }

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            1 -> {
                if (adPosition < AppConfig.videoAds.size) {
                    val nativeAd = AppConfig.videoAds[adPosition]
                    QuotesAdapter.populateAdView(nativeAd, (holder as AdViewHolder).adView)
                    adPosition++
                } else {
                    adPosition = 0
                }
            }
            else -> {
                holder as WallpaperViewHolder
                // The item's text is the image URL.
                Glide.with(context).load(items.get(position).text)
                    .into(holder.image)
                holder.itemView.setOnClickListener {
                    (context as ImageStatusActivity).onItemClick(position)
                }
            }
        }

    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Items whose position field equals 2 mark ad slots. Every other value is an image cell.
     */
    override fun getItemViewType(position: Int): Int {
        return if (items[position].position == 2) {
            1
        } else {
            0
        }
    }
}
