/*
 * Supplies ViewPager pages from a list of TextItem, and each page is either a photo loaded with
 * Glide or a native ad taken from AppConfig.instance.videoAds. instantiateItem inflates row_pager,
 * registers every ad asset view, and then picks the layout from the item's position field. Ad
 * pages take ads in rotation through adPosition and hand them to bindAdView. instantiateItem
 * returns the page view itself as the key, so isViewFromObject matches by identity.
 */
package com.gardaria.nepalistatus.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.gardaria.nepalistatus.R
import com.gardaria.nepalistatus.utils.AppConfig
import com.gardaria.nepalistatus.utils.TextItem

import java.util.ArrayList

class NativeAdPagerAdapter(private val context: Context, private val items: ArrayList<TextItem>) : PagerAdapter() {
    /**
     * Index of the next ad to bind from AppConfig.instance.videoAds. It is shared by all pages,
     * advances once per ad page created and goes back to 0 after the last ad.
     */
    private var adPosition: Int = 0

    /**
     * There is one page per item, and ad pages are list items too, so they count toward paging.
     */
    override fun getCount(): Int {
        return items.size
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }

    override fun instantiateItem(container: View, position: Int): Any {
        val mLayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val itemView = mLayoutInflater.inflate(R.layout.row_pager, container as ViewGroup, false)

        // Registering each asset view lets the ads SDK attach its handling to it when setNativeAd
        // runs in bindAdView; this happens on every page, including photo pages where the ad
        // layout is hidden.
        val adView = itemView.findViewById<View>(R.id.ad_view) as UnifiedNativeAdView
        val mediaView = adView.findViewById<View>(R.id.ad_media) as MediaView
        adView.setMediaView(mediaView)
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline))
        adView.setBodyView(adView.findViewById(R.id.ad_body))
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action))
        adView.setIconView(adView.findViewById(R.id.ad_icon))
        adView.setPriceView(adView.findViewById(R.id.ad_price))
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars))
        adView.setStoreView(adView.findViewById(R.id.ad_store))
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser))

        val imageView = itemView.findViewById<View>(R.id.imgviewphotos) as ImageView
        val layoutAdv = itemView.findViewById<View>(R.id.layoutAdv) as RelativeLayout
        val layoutData = itemView.findViewById<View>(R.id.layoutData) as RelativeLayout
        // A position field equal to 2 marks an ad page; any other value shows a photo.
        if(items[position].position == 2) {
            layoutAdv.visibility = View.VISIBLE
            layoutData.visibility = View.GONE
            // With three ads, ad pages take ads 0, 1 and 2, and the next ad page starts again at
            // ad 0. Only with no ads at all is the ad view left unbound.
            if (adPosition >= AppConfig.instance.videoAds.size) adPosition = 0
            // The else branch runs only when videoAds is empty, and it leaves adPosition at 0.
            if (adPosition < AppConfig.instance.videoAds.size) {
                val nativeAd = AppConfig.instance.videoAds[adPosition]
                bindAdView(nativeAd, adView)
                // The counter moves once per instantiateItem call, not once per page index, so a
                // page the pager destroys and later recreates may show a different ad than before.
                adPosition++
            } else {
                adPosition = 0
            }
        }else{
            layoutAdv.visibility = View.GONE
            layoutData.visibility = View.VISIBLE
            // The item's text is passed to Glide as the image source.
            Glide.with(context).load(items[position].text).into(imageView)
        }
        (container as ViewPager).addView(itemView)
        return itemView
    }

    /**
     * The cast requires the root of row_pager to be a RelativeLayout; any other root type throws
     * ClassCastException.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        (container as ViewPager).removeView(obj as RelativeLayout)
    }

    /**
     * Fills the required text assets directly. Each optional asset (icon, price, store, rating,
     * advertiser) is set to INVISIBLE when null, so its space is kept, and is otherwise filled and
     * shown. setNativeAd runs last, after every view holds its content.
     */
    private fun bindAdView(nativeAd: UnifiedNativeAd, adView: UnifiedNativeAdView) {
        // These casts require the headline and body views in row_pager to be TextViews and the
        // call-to-action view to be a Button.
        val headlineView = adView.headlineView as TextView
        headlineView.text = nativeAd.headline

        val bodyView = adView.bodyView as TextView
        bodyView.text = nativeAd.body

        val callToActionView = adView.callToActionView as Button
        callToActionView.text = nativeAd.callToAction

        val icon = nativeAd.icon
        if (icon == null) {
            adView.iconView.visibility = View.INVISIBLE
        } else {
            val iconView = adView.iconView as ImageView
            iconView.setImageDrawable(icon.drawable)
            adView.iconView.visibility = View.VISIBLE
        }

        if (nativeAd.price == null) {
            adView.priceView.visibility = View.INVISIBLE
        } else {
            adView.priceView.visibility = View.VISIBLE
            val priceView = adView.priceView as TextView
            priceView.text = nativeAd.price
        }

        if (nativeAd.store == null) {
            adView.storeView.visibility = View.INVISIBLE
        } else {
            adView.storeView.visibility = View.VISIBLE
            val storeView = adView.storeView as TextView
            storeView.text = nativeAd.store
        }

        if (nativeAd.starRating == null) {
            adView.starRatingView.visibility = View.INVISIBLE
        } else {
            val ratingBar = adView.starRatingView as RatingBar
            // starRating is a Double and RatingBar takes a float, so 4.5 becomes 4.5f.
            ratingBar.rating = nativeAd.starRating!!.toFloat()
            adView.starRatingView.visibility = View.VISIBLE
        }

        if (nativeAd.advertiser == null) {
            adView.advertiserView.visibility = View.INVISIBLE
        } else {
            val advertiserView = adView.advertiserView as TextView
            advertiserView.text = nativeAd.advertiser
            adView.advertiserView.visibility = View.VISIBLE
        }


        adView.setNativeAd(nativeAd)
    }
}
