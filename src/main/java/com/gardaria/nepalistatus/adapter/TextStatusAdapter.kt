package com.gardaria.nepalistatus.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gardaria.nepalistatus.R
import com.gardaria.nepalistatus.activity.TextStatusActivity
import com.gardaria.nepalistatus.utils.AdViewHolder
import com.gardaria.nepalistatus.utils.AppConfig
import com.gardaria.nepalistatus.utils.Category

/**
 * Mixes text rows and native ad rows in one list. Context must be the TextStatusActivity, which
 * receives the taps.
 */
class TextStatusAdapter(
    private val context: Context,
    private val items: ArrayList<Category>
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Index into the shared AppConfig.videoAds list. It moves with bind order, not list position,
     * as in QuotesAdapter.
     */
    private var adPosition = 0

    inner class TextViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.lblTitle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // Viewtype 1 comes from getItemViewType, which returns it when an item's sort order is
            // 2.
            1 -> {
                val unifiedNativeLayoutView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.ad_unified, parent, false)
                AdViewHolder(unifiedNativeLayoutView)
            }
            else -> {
                val itemView =
                    LayoutInflater.from(parent.context).inflate(R.layout.row_text, parent, false)
                TextViewHolder(itemView)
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
                holder as TextViewHolder
                holder.title.setText(items.get(position).name)
                holder.itemView.setOnClickListener {
                    (context as TextStatusActivity).onItemClicked(position)
                }
            }
        }

    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Items whose sort order equals 2 mark ad slots. Every other value is a text row.
     */
    override fun getItemViewType(position: Int): Int {
        return if (items[position].sortOrder == 2) {
            1
        } else {
            0
        }
    }
}
