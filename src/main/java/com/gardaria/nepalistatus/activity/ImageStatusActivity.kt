/*
 * Fetches a list of image URLs from the server by POST and rebuilds the shared AppConfig.texts
 * list from it, with an ad placeholder after every six images. The list is shown in a two-column
 * grid. GridSpanLookup widens exactly the cells where those placeholders land, so the list
 * building and the span rule must change together. Item taps arrive in onItemClick, which stores
 * the index and on some taps shows an ad first; the detail screen opens from the ad callbacks or
 * directly. When offline or when the request fails, the connection view with its retry text is
 * shown instead.
 */
package com.gardaria.nepalistatus.activity

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.Volley
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.gardaria.nepalistatus.R
import com.gardaria.nepalistatus.adapter.WallpaperAdapter
import com.gardaria.nepalistatus.utils.AppConfig
import com.gardaria.nepalistatus.utils.JsonObjectRequest
import com.gardaria.nepalistatus.utils.MyApplication
import com.gardaria.nepalistatus.utils.TextItem
import com.startapp.android.publish.adsCommon.Ad
import com.startapp.android.publish.adsCommon.StartAppAd
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener
import org.json.JSONException
import java.util.HashMap

class ImageStatusActivity : AppCompatActivity() {

    /**
     * Loaded once in setupAds; its close callback opens the detail screen.
     */
    private var interstitialAd: InterstitialAd? = null
    private var adRequest: AdRequest? = null
    private var adLayout: LinearLayout? = null
    private var recyclerView: RecyclerView? = null
    private var connectionLayout: RelativeLayout? = null
    private var progressDialog: ProgressDialog? = null
    private var retryText: TextView? = null
    /**
     * Counts images since the last ad placeholder (0 to 5). Each load starts it again, with the
     * list.
     */
    private var itemCount: Int = 0
    /**
     * Index of the last tapped item, stored by onItemClick and read later by openDetail, possibly
     * after an ad closes.
     */
    private var position: Int = 0
    private lateinit var context: Context

    fun getRecyclerView(): RecyclerView? {
        return recyclerView
    }

    fun getProgressDialog(): ProgressDialog? {
        return progressDialog
    }

    fun getContext(): Context {
        return context
    }

    fun getItemCount(): Int {
        return itemCount
    }

    fun setItemCount(itemCount: Int) {
        this.itemCount = itemCount
    }

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_status)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = "Image Status"
        context = this

        // setupAds runs first, so the interstitial starts loading before the list is fetched.
        setupAds()

        connectionLayout = findViewById(R.id.layoutConnection)
        recyclerView = findViewById(R.id.listImage)
        retryText = findViewById(R.id.txtRetry)
        adLayout = findViewById(R.id.layoutAdv)

        // Two columns; each image cell takes one span, and GridSpanLookup gives ad cells both.
        val manager = GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false)
        manager.spanSizeLookup = GridSpanLookup()
        recyclerView?.layoutManager = manager
        recyclerView?.itemAnimator = DefaultItemAnimator()

        progressDialog = ProgressDialog(context)
        progressDialog?.setMessage(getString(R.string.loading_data))
        progressDialog?.setCancelable(false)

        // Retry runs loadImages again, which replaces what AppConfig.texts held. A failed request
        // shows the same retry.
        retryText?.setOnClickListener { loadImages() }

        if (AppConfig.isOnline(context)) {
            if (adLayout != null) adLayout!!.removeAllViews()
            val adView = AdView(context)
            adView.setAdSize(AdSize.SMART_BANNER)
            adView.setAdUnitId(AppConfig.nativeAdId)
            if (adLayout != null) adLayout!!.addView(adView)
            val adRequest = AdRequest.Builder()
                .build()
            adView.loadAd(adRequest)
        }
        loadImages()
    }

    override
    fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Offline, only the connection view is shown and no request is made.
     */
    private fun loadImages() {
        if (AppConfig.isOnline(context)) {
            if (connectionLayout != null) connectionLayout!!.visibility = View.GONE
            if (progressDialog != null) progressDialog!!.show()
            val url = AppConfig.apiBase + AppConfig.wallpaperEndpoint
            val params = HashMap<String, String>()
            params["category_name"] = AppConfig.imageTextFolderName
            params["secure_token_key"] = AppConfig.token

            val jsonObjectRequest = object : JsonObjectRequest(Request.Method.POST, url, params, Response.Listener { response ->
                try {

                    // Expects a "data" array whose objects each carry an "image" string; a missing
                    // key throws JSONException and leads to the retry view.
                    val jsonArray = response.getJSONArray("data")
                    val size = jsonArray.length()
                    // Clearing happens only once a response has arrived, so the old list stays in
                    // place while the request runs and when it fails.
                    AppConfig.texts.clear()
                    itemCount = 0

                    for (i in 0 until size) {
                        val obj = jsonArray.getJSONObject(i)
                        val wallpaper = TextItem()
                        wallpaper.text = obj.getString("image")
                        wallpaper.position = 1
                        AppConfig.texts.add(wallpaper)
                        itemCount++

                        // An ad placeholder follows every six images
                        if (itemCount == 6) {
                            val adItem = TextItem()
                            adItem.position = 2
                            AppConfig.texts.add(adItem)
                            // With 14 images the list becomes images at indexes 0 to 5, an ad at
                            // 6, images at 7 to 12, an ad at 13 and images at 14 and 15, 16
                            // entries in all. A last group of fewer than six images gets no
                            // placeholder.
                            itemCount = 0
                        }
                    }

                    // A new adapter is set on every successful load, replacing the previous one.
                    if (recyclerView != null) recyclerView!!.adapter = WallpaperAdapter(context, AppConfig.texts)

                    if (progressDialog != null) progressDialog!!.dismiss()
                } catch (e: JSONException) {
                    if (progressDialog != null) progressDialog!!.dismiss()
                    if (connectionLayout != null) connectionLayout!!.visibility = View.VISIBLE
                }
            }, Response.ErrorListener {
                if (progressDialog != null) progressDialog!!.dismiss()
                if (connectionLayout != null) connectionLayout!!.visibility = View.VISIBLE
            }) {

            }
            // With caching off, the response is neither read from nor stored in Volley's cache.
            jsonObjectRequest.setShouldCache(false)
            // A new request queue is created for each load.
            val requestQueue = Volley.newRequestQueue(context)
            requestQueue.add(jsonObjectRequest)
        } else {
            if (connectionLayout != null) connectionLayout!!.visibility = View.VISIBLE
        }
    }

    override fun onDestroy() {
        // A request still in flight must not find the dialog showing on a screen that is gone.
        if (progressDialog != null) progressDialog!!.dismiss()
        super.onDestroy()
    }

    // Every seventh cell (the ad placeholder) spans both columns
    class GridSpanLookup : GridLayoutManager.SpanSizeLookup() {

        override fun getSpanSize(position: Int): Int {
            // Positions 6, 13, 20 and so on give 2, matching where loadImages puts its
            // placeholders; every other position gives 1.
            return if ((position + 1) % 7 == 0) 2 else 1
        }
    }

    private fun setupAds() {
        // The interstitial is built on the application instance, not this activity, and loading
        // begins at once below.
        interstitialAd = InterstitialAd(MyApplication.instance)
        if (interstitialAd != null) interstitialAd!!.setAdUnitId(AppConfig.interstitialAdId)
        adRequest = AdRequest.Builder().build()
        if (interstitialAd != null) interstitialAd!!.adListener = object : AdListener() {
            // Opening the detail here means it appears only after the user closes the ad.
            override fun onAdClosed() {
                openDetail()
            }

            override fun onAdLoaded() {

            }
        }
        if (interstitialAd != null) interstitialAd!!.loadAd(adRequest)
    }

    /**
     * Reads the position field, so onItemClick must set it before any path reaches here. The index
     * is passed both through AppConfig.selectedPosition and through the "pos" extra that the
     * detail screen reads.
     */
    private fun openDetail() {
        AppConfig.selectedPosition = position
        val intent = Intent(this, ImageDetailActivity::class.java)
        intent.putExtra("pos", position)
        startActivity(intent)
    }

    /**
     * While AppConfig.clickCounter is below 2, a click increments it and opens directly. At 2 it is
     * reset to 1 and an ad is shown, so ads alternate with plain clicks.
     */
    fun onItemClick(position: Int) {
        this.position = position

        // When the click counter reaches 2, an ad is shown before the detail screen opens
        if (AppConfig.clickCounter == 2) {
            AppConfig.clickCounter = 1
            if (interstitialAd?.isLoaded!!) {
                if (interstitialAd != null) interstitialAd!!.show()
            } else {
                // Used when the interstitial is not ready. The hidden and not-displayed callbacks
                // both open the detail, so the tap still leads there whether or not an ad appears.
                StartAppAd(this).showAd(object : AdDisplayListener {
                    override fun adHidden(ad: Ad) {
                        openDetail()
                    }

                    override fun adDisplayed(ad: Ad) {

                    }

                    override fun adClicked(ad: Ad) {

                    }

                    override fun adNotDisplayed(ad: Ad) {
                        openDetail()
                    }
                })
            }
        } else {
            // Starting from 0, taps go: open, open, ad, open, ad, open, and so on.
            AppConfig.clickCounter = AppConfig.clickCounter + 1
            openDetail()
        }
    }
}
