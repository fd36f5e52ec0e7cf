/*
 * Checks that native ads placed in AppConfig.videoAds fill the ad rows. A LoadedAd subclass gives
 * a fixed headline, body and call to action, and each test adds one before any screen starts. The
 * first test reads those texts from the text list's slot at position 6 and from the image detail
 * pager's ad page. The second checks that three video list slots and a rebuilt pager page all show
 * that single ad.
 */
package com.gardaria.nepalistatus.adapter

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.gardaria.nepalistatus.R
import com.gardaria.nepalistatus.activity.ImageDetailActivity
import com.gardaria.nepalistatus.activity.ImageStatusActivity
import com.gardaria.nepalistatus.activity.TextStatusActivity
import com.gardaria.nepalistatus.activity.VideoScreenTest
import com.gardaria.nepalistatus.utils.AppConfig
import com.google.android.gms.ads.formats.UnifiedNativeAd
import org.junit.Assert.assertEquals
import org.junit.Test

class NativeAdRowsTest : VideoScreenTest() {

    /** A loaded native ad as the ad SDK hands it over: its assets, and nothing else to do here. */
    private class LoadedAd(private val headline: String) : UnifiedNativeAd() {
        override fun getHeadline() = headline
        override fun getBody() = "body of $headline"
        override fun getCallToAction() = "Install"
        override fun getIcon() = null
        override fun getImages() = null
        override fun getAdvertiser() = null
        override fun getStarRating() = null
        override fun getStore() = null
        override fun getPrice() = null
        override fun getVideoController() = null
        override fun getAdChoicesInfo() = null
        override fun getMediationAdapterClassName() = null
        override fun isCustomMuteThisAdEnabled() = false
        override fun getMuteThisAdReasons() = null
        override fun muteThisAd(reason: com.google.android.gms.ads.MuteThisAdReason?) {}
        override fun setMuteThisAdListener(listener: com.google.android.gms.ads.MuteThisAdListener?) {}
        override fun getExtras() = null
        override fun destroy() {}
        override fun setUnconfirmedClickListener(listener: UnconfirmedClickListener?) {}
        override fun cancelUnconfirmedClick() {}
        override fun enableCustomClickGesture() {}
        override fun isCustomClickGestureEnabled() = false
        override fun recordCustomClickGesture() {}
        override fun performClick(bundle: android.os.Bundle?) {}
        override fun recordImpression(bundle: android.os.Bundle?) = false
        override fun reportTouchEvent(bundle: android.os.Bundle?) {}
        override fun getMediaContent() = null
        override fun zzjo(): Any = com.google.android.gms.dynamic.ObjectWrapper.wrap(this)
        override fun zzjt() = null
        override fun getResponseInfo() = null
        override fun setOnPaidEventListener(listener: com.google.android.gms.ads.OnPaidEventListener?) {}
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The pager keeps only some pages as child views, here those near the current one; single
     * throws unless exactly one of them shows its layoutAdv, so two visible ad pages or none fail
     * the test.
     */
    private fun adPage(pager: ViewPager) = (0 until pager.childCount).map { pager.getChildAt(it) }
        .single { it.findViewById<View>(R.id.layoutAdv).visibility == View.VISIBLE }

    @Test
    fun adSlotsAndAdPagesShowTheNativeAdsThatLoaded() {
        // Added before any screen starts, so the ad is already in the list when the slot rows are
        // bound.
        AppConfig.videoAds.add(LoadedAd("First ad"))
        val list = launch(TextStatusActivity::class.java)
        val slot = rows(list.recyclerView!!).findViewHolderForAdapterPosition(6)!!.itemView
        assertEquals(listOf("First ad", "body of First ad", "Install"),
            listOf(slot.text(R.id.ad_headline), slot.text(R.id.ad_body), slot.text(R.id.ad_call_to_action)))

        launch(ImageStatusActivity::class.java)
        waitFor("the wallpapers") { AppConfig.texts.size == 11 }
        val pager = launch(ImageDetailActivity::class.java,
            Intent(app, ImageDetailActivity::class.java).putExtra("pos", 6)).findViewById<ViewPager>(R.id.pager)
        val page = adPage(pager)
        assertEquals(listOf("First ad", "body of First ad", "Install"),
            listOf(page.text(R.id.ad_headline), page.text(R.id.ad_body), page.text(R.id.ad_call_to_action)))
    }

    @Test
    fun moreAdSlotsAndPagesThanAdsStartAgainAtTheFirstAd() {
        AppConfig.videoAds.add(LoadedAd("First ad"))
        val screen = openVideoStatus().get()
        // Scrolling to the end loads page two: 23 rows are 20 videos and three slots, at 6, 13 and
        // 20.
        list(screen, R.id.listLatest) { AppConfig.videos.size }.scrollBy(0, 5000)
        waitFor("page 2") { AppConfig.videos.size == 23 }
        tab(screen, 1)
        // Switching away and back makes the list again, so all three slots are bound fresh and the
        // view is looked up anew below.
        tab(screen, 0)
        val rv = rows(screen.findViewById(R.id.listLatest))
        // With one ad and three slots, every slot shows the first ad rather than an empty or
        // missing one.
        assertEquals(List(3) { "First ad" }, listOf(6, 13, 20).map { rv.findViewHolderForAdapterPosition(it)!!.itemView.text(R.id.ad_headline) })

        launch(ImageStatusActivity::class.java)
        waitFor("the wallpapers") { AppConfig.texts.size == 11 }
        val pager = launch(ImageDetailActivity::class.java,
            Intent(app, ImageDetailActivity::class.java).putExtra("pos", 6)).findViewById<ViewPager>(R.id.pager)
        pager.setCurrentItem(9, false) // the ad page goes, and comes back made anew
        // Page 9 is three pages from 6, beyond the pages kept beside the current one by default,
        // so the page shown at 6 now is a newly built one.
        pager.setCurrentItem(6, false)
        assertEquals("First ad", adPage(pager).text(R.id.ad_headline))
    }
}
