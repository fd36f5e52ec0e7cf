package com.gardaria.nepalistatus.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.gardaria.nepalistatus.R
import com.gardaria.nepalistatus.utils.AdViewHolder
import com.gardaria.nepalistatus.utils.AppConfig
import com.gardaria.nepalistatus.utils.Category

import java.util.ArrayList

/**
 * One page per entry of items. An entry whose sortOrder is 2 becomes an ad page, and any other
 * entry shows its name as text.
 */
class TextPagerAdapter(private val context: Context, private val items: ArrayList<Category>) : PagerAdapter() {
    /**
     * Index of the next ad to bind from AppConfig.instance.videoAds. It is shared by all pages,
     * advances once per ad page created and goes back to 0 after the last ad.
     */
    private var adPosition: Int = 0

    override fun getCount(): Int {
        return items.size
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // instantiateItem returns the inflated view itself, so the page key and the page view are
        // the same object.
        return view === obj
    }

    /**
     * The ViewGroup overload of PagerAdapter delegates to this View overload, so every page goes
     * through here.
     */
    override fun instantiateItem(container: View, position: Int): Any {
        val mLayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // attachToRoot is false because the view is added to the ViewPager explicitly before
        // returning.
        val itemView = mLayoutInflater.inflate(R.layout.row_pager, container as ViewGroup, false)

        // AdViewHolder registers the asset views on the ad view in its init.
        val adView = AdViewHolder(itemView).adView

        val titleView = itemView.findViewById<View>(R.id.lblTitle) as TextView
        val layoutAdv = itemView.findViewById<View>(R.id.layoutAdv) as RelativeLayout
        val layoutData = itemView.findViewById<View>(R.id.layoutData) as RelativeLayout
        // The same value-2 marker as TextStatusAdapter's rows.
        if(items[position].sortOrder == 2) {
            layoutAdv.visibility = View.VISIBLE
            layoutData.visibility = View.GONE
            // As in NativeAdPagerAdapter, the page after the last ad starts again at ad 0.
            if (adPosition >= AppConfig.instance.videoAds.size) adPosition = 0
            if (adPosition < AppConfig.instance.videoAds.size) {
                val nativeAd = AppConfig.instance.videoAds[adPosition]
                QuotesAdapter.populateAdView(nativeAd, adView)
                // Advances per page instantiation, not per position. A page destroyed and built
                // again takes the next ad.
                adPosition++
            } else {
                // Reached only when videoAds is empty: the ad page stays unfilled.
                adPosition = 0
            }
        }else{
            layoutAdv.visibility = View.GONE
            layoutData.visibility = View.VISIBLE
            titleView.text = items[position].name
        }
        (container as ViewPager).addView(itemView)
        return itemView
    }

    /**
     * Removes the object returned by instantiateItem. The cast requires the root of row_pager to
     * be a RelativeLayout.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        (container as ViewPager).removeView(obj as RelativeLayout)
    }
}
