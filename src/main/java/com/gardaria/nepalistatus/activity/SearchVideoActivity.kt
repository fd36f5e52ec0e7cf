/*
 * Searches videos by text and lists the hits in a single-column RecyclerView. The SearchView
 * listener calls loadSearchResults on submit, and on each change once the text is longer than
 * three characters. Each response rebuilds videoList, inserting an ad item of type 2 after every
 * six videos, and sets a new VideosAdapter over it. onVideoSelected records the tapped position
 * and, when AppConfig.clickCounter has reached 2, shows an interstitial or StartApp ad first.
 * openVideoDetail then starts VideoDetailActivity with that item's fields.
 */
package com.gardaria.nepalistatus.activity

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import android.widget.SearchView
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
import com.google.android.gms.ads.InterstitialAd
import com.gardaria.nepalistatus.R
import com.gardaria.nepalistatus.adapter.VideosAdapter
import com.gardaria.nepalistatus.utils.AppConfig
import com.gardaria.nepalistatus.utils.JsonObjectRequest
import com.gardaria.nepalistatus.utils.MediaItem
import com.gardaria.nepalistatus.utils.MyApplication
import com.startapp.android.publish.adsCommon.Ad
import com.startapp.android.publish.adsCommon.StartAppAd
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener

import org.json.JSONException
import org.json.JSONObject

class SearchVideoActivity : AppCompatActivity() {
    private var searchView: SearchView? = null
    var resultList: RecyclerView? = null
        private set
    private var connectionLayout: RelativeLayout? = null
    var noRecordLayout: RelativeLayout? = null
        private set
    private var searchLayout: RelativeLayout? = null
    private var retryText: TextView? = null
    var progressDialog: ProgressDialog? = null
        private set
    /**
     * Holds video items (count 1) and ad placeholders (count 2) in display order. Positions passed
     * to onVideoSelected index into this list, ad items included.
     */
    val videoList = ArrayList<MediaItem>()
    /**
     * Counts videos since the last ad slot. Each response starts it again, with an empty list.
     */
    var itemCount: Int = 0
    /**
     * Position of the last tapped item, kept so the ad callbacks can still open it after the ad
     * closes.
     */
    private var selectedPosition: Int = 0
    private var interstitialAd: InterstitialAd? = null
    private var adRequest: AdRequest? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_video)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = "Search Video Status"

        setupAds()

        connectionLayout = findViewById(R.id.layoutConnection)
        noRecordLayout = findViewById(R.id.layoutNorecord)
        searchLayout = findViewById(R.id.searchVideo)
        resultList = findViewById(R.id.listLatest)
        retryText = findViewById(R.id.txtRetry)
        val context: Context = this
        progressDialog = ProgressDialog(context)
        progressDialog?.setMessage(resources.getString(R.string.loading_data))
        progressDialog?.setCancelable(false)
        // A grid with a span of 1, so results show as one column.
        val mLayoutManager = GridLayoutManager(context, 1)
        resultList?.layoutManager = mLayoutManager
        resultList?.itemAnimator = DefaultItemAnimator()
        searchView = findViewById(R.id.searchView)
        // Opens the search field as soon as the screen appears.
        searchView?.onActionViewExpanded()
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                loadSearchResults(query)
                // Returning false leaves the SearchView to its default handling after the query is
                // sent.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Only text of four or more characters triggers a search: "abcd" does but "abc"
                // does not. Each qualifying keystroke sends its own request.
                if (newText.length > 3) {
                    loadSearchResults(newText)
                }
                return false
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun loadSearchResults(search: String) {
        // Both panels are hidden before every search, so only the state set below is visible.
        noRecordLayout?.visibility = View.GONE
        searchLayout?.visibility = View.GONE
        val context: Context = this
        if (AppConfig.isOnline(context)) {
            connectionLayout?.visibility = View.GONE
            progressDialog?.show()
            val searchUrl = AppConfig.apiBase + AppConfig.searchEndpoint

            val params = HashMap<String, String>()
            params["category_name"] = AppConfig.appName
            params["search_name"] = search
            // Sends the token that SplashActivity stored in AppConfig.
            params["secure_token_key"] = AppConfig.token

            val jsonObjReq = object : JsonObjectRequest(Request.Method.POST, searchUrl, params, Response.Listener<JSONObject> { response ->
                try {
                    val jsonArray = response.getJSONArray("data")
                    // Each response replaces the results of the search before it.
                    videoList.clear()
                    itemCount = 0
                    // Tells the adapter already set, if there is one, that its data was cleared.
                    resultList?.adapter?.notifyDataSetChanged()
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.getJSONObject(i)
                        val item = MediaItem()
                        // Fields are stored crosswise. title holds video_id, url holds
                        // video_disp_name, author holds video_name, date holds user_view, and
                        // description holds user_download.
                        item.title = jsonObject.getString("video_id")
                        item.url = jsonObject.getString("video_disp_name")
                        item.thumbnail = jsonObject.getString("video_thumbnail")
                        item.author = jsonObject.getString("video_name")
                        item.date = jsonObject.getString("user_view")
                        item.description = jsonObject.getString("user_download")
                        item.count = 1
                        videoList.add(item)
                        itemCount++
                        // After every six videos an item of type 2 is inserted
                        if (itemCount == 6) {
                            val nativeAd = MediaItem()
                            nativeAd.count = 2
                            videoList.add(nativeAd)
                            itemCount = 0
                        }
                    }
                    // A new adapter is set on every non-empty response. An empty data array shows
                    // the no-record panel instead.
                    if (videoList.size > 0) {
                        resultList?.adapter = VideosAdapter(this@SearchVideoActivity, videoList)
                    } else {
                        noRecordLayout?.visibility = View.VISIBLE
                    }
                    progressDialog?.dismiss()
                } catch (e: JSONException) {
                    progressDialog?.dismiss()
                }
            }, Response.ErrorListener { progressDialog?.dismiss() }) {}
            jsonObjReq.setShouldCache(false)
            Volley.newRequestQueue(context).add(jsonObjReq)
        } else {
            // When offline, only the connection panel shows and no request is made.
            connectionLayout?.visibility = View.VISIBLE
        }
    }

    override fun onDestroy() {
        // A request still in flight must not find the dialog showing on a screen that is gone.
        progressDialog?.dismiss()
        super.onDestroy()
    }

    private fun setupAds() {
        // The interstitial is loaded only here, at creation, and is not reloaded after it has been
        // shown.
        interstitialAd = InterstitialAd(MyApplication.instance)
        interstitialAd?.setAdUnitId(AppConfig.interstitialAdId)
        adRequest = AdRequest.Builder().build()
        interstitialAd?.setAdListener(object : AdListener() {
            // Closing the interstitial is what opens the chosen video.
            override fun onAdClosed() {
                openVideoDetail()
            }

            override fun onAdLoaded() {}
        })
        interstitialAd?.loadAd(adRequest)
    }

    fun onVideoSelected(position: Int) {
        selectedPosition = position

        // clickCounter is shared through AppConfig. If it starts at 1, the first tap raises it to
        // 2 and opens the video directly, and the second tap shows an ad and resets it to 1.
        if (AppConfig.clickCounter == 2) {
            AppConfig.clickCounter = 1

            // If the interstitial has not loaded, a StartApp ad is tried instead. Its hidden and
            // not-displayed callbacks both open the video.
            if (interstitialAd?.isLoaded!!) {
                interstitialAd?.show()
            } else {
                val splashAd = StartAppAd(this)
                splashAd.showAd(object : AdDisplayListener {

                    override fun adHidden(ad: Ad?) {
                        openVideoDetail()
                    }

                    override fun adDisplayed(ad: Ad?) {

                    }

                    override fun adClicked(ad: Ad?) {

                    }

                    override fun adNotDisplayed(ad: Ad?) {
                        openVideoDetail()
                    }
                })
            }
        } else {
            AppConfig.clickCounter++
            openVideoDetail()
        }
    }

    private fun openVideoDetail() {
        // The position is also published through AppConfig.selectedPosition.
        AppConfig.selectedPosition = selectedPosition
        val detail = Intent(this, VideoDetailActivity::class.java)
        // Extras follow the crosswise mapping, so VideoLink gets video_name and VideoName gets
        // video_disp_name.
        detail.putExtra("VideoLink", videoList[selectedPosition].author)
        detail.putExtra("VideoName", videoList[selectedPosition].url)
        detail.putExtra("view", videoList[selectedPosition].date)
        detail.putExtra("download", videoList[selectedPosition].description)
        detail.putExtra("videoId", videoList[selectedPosition].title)

        startActivity(detail)
    }
}
