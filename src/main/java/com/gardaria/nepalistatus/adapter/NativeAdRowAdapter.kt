package com.gardaria.nepalistatus.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gardaria.nepalistatus.R
import com.gardaria.nepalistatus.utils.AdViewHolder
import com.gardaria.nepalistatus.utils.AppConfig

/**
 * Mixes a list's own rows and native ad rows. A position that isAdSlot marks gets an ad_unified
 * row, filled from AppConfig.videoAds as QuotesAdapter fills its own; every other position gets
 * the row that createRow and bindRow make.
 */
abstract class NativeAdRowAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Index into the shared AppConfig.videoAds list. It moves with bind order, not list position,
     * as in QuotesAdapter.
     */
    private var adPosition = 0

    /** A row_latest row, as the search and downloads lists show it: a title and an image. */
    class TitleImageHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.lblTitle)
        val image: ImageView = view.findViewById(R.id.image)
    }

    /**
     * Called on every bind and type lookup, so it must give the same answer for a position while
     * the list is unchanged.
     */
    abstract fun isAdSlot(position: Int): Boolean

    /**
     * The holder returned here is the one bindRow receives and casts.
     */
    abstract fun createRow(parent: ViewGroup): RecyclerView.ViewHolder

    abstract fun bindRow(holder: RecyclerView.ViewHolder, position: Int)

    /**
     * Type 1 is an ad row and 0 a list row. RecyclerView reuses holders only within a type, so an
     * ad holder is never handed to bindRow.
     */
    override fun getItemViewType(position: Int): Int {
        return if (isAdSlot(position)) 1 else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 1) {
            // Every type-1 holder is an AdViewHolder, so the cast on bind holds.
            AdViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.ad_unified, parent, false))
        } else {
            createRow(parent)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == 1) {
            // With 3 ads loaded, the 4th ad row bound shows ad 0. Scrolling back rebinds a row, so
            // it can show a different ad than before.
            if (adPosition >= AppConfig.videoAds.size) adPosition = 0
            if (adPosition < AppConfig.videoAds.size) {
                QuotesAdapter.populateAdView(AppConfig.videoAds[adPosition], (holder as AdViewHolder).adView)
                adPosition++
            } else {
                adPosition = 0
            }
        } else {
            bindRow(holder, position)
        }
    }
}
