/*
 * Process-wide singleton holding app settings and shared in-memory data: folder and app names, ad
 * unit ids, server endpoint names, and lists of loaded videos, texts, categories, promoted apps
 * and native ads. Every field is a mutable var with no locking, so any caller can read or replace
 * values and lists directly. isOnline answers whether some network connection is up.
 */
package com.gardaria.nepalistatus.utils

import android.content.Context
import android.net.ConnectivityManager
import com.google.android.gms.ads.formats.UnifiedNativeAd

object AppConfig {
    /**
     * Returns the object itself, so AppConfig.instance and AppConfig name the same singleton.
     */
    val instance: AppConfig get() = this
    var selectedPosition = 0
    var token = ""
    var videoFolderName="NepaliVideoStatus"
    var statusFolderName="NepaliStatus"
    var appName="Nepali"
    var imageTextFolderName="Nepali Image Text"
    var applicationId="38"
    var clickCounter=1


    var promotedApps = ArrayList<HashMap<String,String>>()

    var videoAds=ArrayList<UnifiedNativeAd>()
    var videos=ArrayList<MediaItem>()
    var randomVideos=ArrayList<MediaItem>()
    var texts=ArrayList<TextItem>()
    var categories=ArrayList<Category>()

    var adAppId="YOUR_ADMOB_APP_ID"
    var nativeAdId="YOUR_NATIVE_AD_UNIT_ID"
    var interstitialAdId="YOUR_INTERSTITIAL_AD_UNIT_ID"
    var bannerAdId="YOUR_BANNER_AD_UNIT_ID"

    var apiBase=""


    var videoEndpoint="getvideo"
    var randomVideoEndpoint="getrandomvideo"
    var randomVideoLimitEndpoint="getrandomvideolimit"
    var videoDownloadEndpoint="setvideoviewdownload"
    var searchEndpoint="searchvideo"
    var videoReportEndpoint="setvideoreport"
    var wallpaperEndpoint="getwallpaper"
    var textStatusEndpoint="gettextstatus"
    var adsAppEndpoint="getadsapp"

    /**
     * Checks Wi-Fi first, then mobile, then whatever network is active; returns true as soon as
     * one reports connected, false when none does or each lookup returns null.
     */
    fun isOnline(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
        if (netInfo != null && netInfo.isConnected) {
            return true
        }
        val mobileNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
        return if (mobileNetInfo != null && mobileNetInfo.isConnected) {
            true
        }
        else
        {
            val netInfo2 = cm.activeNetworkInfo
            return netInfo2 != null && netInfo2.isConnected
        }
    }
}
