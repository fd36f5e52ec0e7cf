package com.gardaria.nepalistatus.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.gardaria.nepalistatus.R
import com.gardaria.nepalistatus.fragment.DownloadFragment
import com.gardaria.nepalistatus.utils.AdViewHolder
import com.gardaria.nepalistatus.utils.AppConfig
import com.gardaria.nepalistatus.utils.StatusData

/**
 * Mixes downloaded-file rows and native ad rows in one list. A tap on a file row is passed to the
 * fragment's onItemClick.
 */
class QuotesAdapter2(
    private val context: Context,
    private val items: ArrayList<StatusData>,
    private val fragment: DownloadFragment
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Index into the shared AppConfig.videoAds list. It moves with bind order, not list position,
     * as in QuotesAdapter.
     */
    private var adPosition = 0

    inner class StatusViewHolder(view: View) : RecyclerView.ViewHolder(view) {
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
                StatusViewHolder(itemView)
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
                holder as StatusViewHolder
                // title holds the file name and description the full path of the file.
                holder.title.setText(items.get(position).title)
                Glide.with(context).load(items.get(position).description)
                    .into(holder.image)
                holder.itemView.setOnClickListener {
                    fragment.onItemClick(position)
                }
            }
        }

    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Items whose count equals 2 mark ad slots. Every other value is a file row.
     */
    override fun getItemViewType(position: Int): Int {
        return if (items[position].count == 2) {
            1
        } else {
            0
        }
    }
}
