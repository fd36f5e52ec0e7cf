package com.gardaria.nepalistatus.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.gardaria.nepalistatus.R
import com.gardaria.nepalistatus.activity.SearchVideoActivity
import com.gardaria.nepalistatus.utils.AdViewHolder
import com.gardaria.nepalistatus.utils.AppConfig
import com.gardaria.nepalistatus.utils.MediaItem

/**
 * Mixes search result rows and native ad rows in one list. A tap on a video row is passed to the
 * activity's onVideoSelected.
 */
class VideosAdapter(
    private val activity: SearchVideoActivity,
    private val videos: ArrayList<MediaItem>
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Index into the shared AppConfig.videoAds list. It moves with bind order, not list position,
     * as in QuotesAdapter.
     */
    private var adPosition = 0

    inner class VideoViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.lblTitle)
        val image: ImageView = view.findViewById(R.id.image)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // Viewtype 1 comes from getItemViewType, which returns it when an item's count is 2.
            1 -> {
                val unifiedNativeLayoutView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.ad_unified, parent, false)
                AdViewHolder(unifiedNativeLayoutView)
            }
            else -> {
                val itemView =
                    LayoutInflater.from(parent.context).inflate(R.layout.row_latest, parent, false)
                VideoViewHolder(itemView)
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
                holder as VideoViewHolder
                // url holds the display name, as in the other video lists.
                holder.title.setText(videos.get(position).url)
                Glide.with(activity).load(videos.get(position).thumbnail)
                    .into(holder.image)
                holder.itemView.setOnClickListener {
                    activity.onVideoSelected(position)
                }
            }
        }

    }

    override fun getItemCount(): Int {
        return videos.size
    }

    /**
     * Items whose count equals 2 mark ad slots. Every other value is a video row.
     */
    override fun getItemViewType(position: Int): Int {
        return if (videos[position].count == 2) {
            1
        } else {
            0
        }
    }
}
