/*
 * RecyclerView row holder for a native ad: it finds the native ad container in the row layout and,
 * once at construction, registers each asset child view with it so the ad SDK can fill and track
 * them.
 */
package com.gardaria.nepalistatus.utils

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.gardaria.nepalistatus.R

class AdViewHolder internal constructor(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * The cast throws if the layout's ad_view is missing or is not a UnifiedNativeAdView, so any
     * layout used with this holder must provide one.
     */
    val adView: UnifiedNativeAdView = view.findViewById(R.id.ad_view) as UnifiedNativeAdView

    init {

        // Set the media view.
        adView.mediaView = adView.findViewById(R.id.ad_media) as MediaView

        // Register the view used for each individual asset.
        adView.headlineView = adView.findViewById(R.id.ad_headline)

        adView.bodyView = adView.findViewById(R.id.ad_body)
        adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)

        adView.iconView = adView.findViewById(R.id.ad_icon)
        adView.priceView = adView.findViewById(R.id.ad_price)
        adView.starRatingView = adView.findViewById(R.id.ad_stars)
        adView.storeView = adView.findViewById(R.id.ad_store)
        adView.advertiserView = adView.findViewById(R.id.ad_advertiser)
    }

}
