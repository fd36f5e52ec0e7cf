/*
 * Shows a two-column grid of popular videos that are fetched page by page from a JSON endpoint,
 * with ad placeholder entries mixed into the list, and opens a detail screen when a video is
 * tapped, sometimes after a full-screen ad. onCreateView sets up the grid, the scroll listener and
 * the progress dialog. onResume then either reuses the shared AppConfig.randomVideos list or
 * fetches the first page through loadVideos. Scrolling to the end calls appendVideos, which adds
 * to the same shared list. The companion counters and AppConfig's list, selectedPosition and
 * clickCounter outlive each instance, and ad callbacks lead to openVideoDetail.
 */
package com.gardaria.nepalistatus.fragment

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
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
import com.gardaria.nepalistatus.activity.VideoDetailActivity
import com.gardaria.nepalistatus.adapter.QuotesAdapter
import com.gardaria.nepalistatus.utils.AppConfig
import com.gardaria.nepalistatus.utils.JsonObjectRequest
import com.gardaria.nepalistatus.utils.MediaItem
import com.gardaria.nepalistatus.utils.MyApplication
import com.startapp.android.publish.adsCommon.Ad
import com.startapp.android.publish.adsCommon.StartAppAd
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener
import org.json.JSONException

class PopularFragment : Fragment() {

    var recyclerView: RecyclerView? = null
        private set

    /**
     * Built and loaded by initAds in onCreateView, so onVideoClicked's non-null assertion needs
     * onCreateView to have run first.
     */
    private var interstitialAd: InterstitialAd? = null
    private var adRequest: AdRequest? = null
    var videoAdapter: QuotesAdapter? = null

    private var retryText: TextView? = null
    private var connectionLayout: RelativeLayout? = null

    /**
     * Set to the host activity in onCreateView. loadVideos, appendVideos and onResume assert it is
     * non-null, so they rely on that call.
     */
    var appContext: Context? = null
        private set
    var progressDialog: ProgressDialog? = null
        private set
    companion object {
        /**
         * Counts videos since the last ad placeholder. It is kept across pages, and with the
         * shared AppConfig.randomVideos across instances, so the placeholders stay at every
         * seventh index of the combined list.
         */
        var loadedCount = 0

        /**
         * The next page to request. It advances only after a parsed response, so a failed request
         * asks for the same page again. A new instance that reuses the filled list goes on from it.
         */
        var pageNo = 1
    }

    /**
     * Index into AppConfig.randomVideos of the last tapped item, read by openVideoDetail once any
     * ad is done.
     */
    private var selectedPosition: Int = 0
    /**
     * These three are refreshed only on downward scrolls and feed the end-of-list test.
     */
    private var totalItemCount: Int = 0
    private var visibleItemCount: Int = 0
    private var firstVisibleItem: Int = 0
    /**
     * Infinite-scroll gate. It is cleared before a page request and set back once the response is
     * parsed or the request fails, so repeated scroll callbacks don't send duplicate requests.
     */
    var loading = true

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_popular, container, false)

        appContext = activity
        // Resets the saved scroll target on a fresh view, so onResume starts at the top.
        // openVideoDetail sets it to the tapped item before leaving, so a later onResume can
        // scroll back there.
        AppConfig.selectedPosition = 0

        // The interstitial starts loading here, so it may be ready by the time a click calls for
        // it.
        initAds()

        connectionLayout = view.findViewById(R.id.layoutConnection)
        recyclerView = view.findViewById(R.id.listPopular)
        retryText = view.findViewById(R.id.txtRetry)

        val gridLayoutManager = GridLayoutManager(
            context,
            2, GridLayoutManager.VERTICAL, false
        )
        // Gives the cells that hold ad placeholders the full row width.
        gridLayoutManager.spanSizeLookup =
            PopularSpanLookup()
        recyclerView?.layoutManager = gridLayoutManager
        recyclerView?.itemAnimator = DefaultItemAnimator()
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Upward scrolls and zero-distance layout passes are ignored.
                if (dy > 0) {
                    firstVisibleItem = gridLayoutManager.findFirstVisibleItemPosition()
                    totalItemCount = gridLayoutManager.itemCount
                    visibleItemCount = gridLayoutManager.childCount

                    if (loading) {
                        // Example: first visible 10, 4 visible children, 14 items, so 10 + 4 >= 14
                        // and the next page is requested.
                        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                            loading = false
                            appendVideos()
                        }
                    }
                }
            }
        })
        progressDialog = ProgressDialog(appContext)
        progressDialog?.setMessage(getString(R.string.loading_data))
        // The dialog can't be dismissed by the user. Each response, parse-error and error branch
        // dismisses it.
        progressDialog?.setCancelable(false)

        // Retry runs the first-page path, which rebuilds the adapter over the whole shared list.
        retryText?.setOnClickListener { loadVideos() }

        return view
    }

    // Every seventh cell (the ad slot) spans the full row
    class PopularSpanLookup : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            // Example: position 6 gives (6 + 1) % 7 == 0, so span 2. Position 5 gives 6 % 7, so
            // span 1.
            return if ((position + 1) % 7 == 0) 2 else 1
        }
    }

    override fun onResume() {
        super.onResume()
        // With more than one item in the shared list, no request is sent. A new adapter is
        // attached and the grid scrolls to the saved position, so returning from the detail screen
        // lands on the tapped item.
        if (AppConfig.randomVideos.size > 1) {
            videoAdapter = QuotesAdapter(
                appContext!!,
                AppConfig.randomVideos, this
            )
            recyclerView?.adapter = videoAdapter
            recyclerView?.layoutManager?.scrollToPosition(
                AppConfig.selectedPosition
            )
        } else {
            loadVideos()
        }
    }

    /**
     * Requests page pageNo and appends it to AppConfig.randomVideos without clearing the list. It
     * then attaches a new adapter over the whole list. When offline it only shows the connection
     * layout, whose retry text calls this method again.
     */
    private fun loadVideos() {
        if (AppConfig.isOnline(appContext!!)) {
            connectionLayout?.visibility = View.GONE
            progressDialog?.show()

            val url = AppConfig.apiBase + AppConfig.randomVideoEndpoint

            val requestParams = HashMap<String, String>()
            // Every request sends the same fixed filters. Only page_no changes, taken from the
            // companion pageNo.
            requestParams["category_name"] = AppConfig.appName
            requestParams["most_download"] = "1"
            requestParams["secure_token_key"] = AppConfig.token
            requestParams["pagination"] = "yes"
            requestParams["page_no"] = pageNo.toString()

            val videoRequest =
                object : JsonObjectRequest(Request.Method.POST, url, requestParams, Response.Listener { response ->
                    try {
                        // A missing "data" array or field throws JSONException. The catch only
                        // dismisses the dialog, so pageNo does not advance.
                        val videoLinks = response.getJSONArray("data")
                        for (i in 0 until videoLinks.length()) {
                            val `object` = videoLinks.getJSONObject(i)
                            val item = MediaItem()
                            // The JSON fields are stored under MediaItem fields whose names don't
                            // match them. openVideoDetail reads them back by the same mapping.
                            item.title = `object`.getString("video_id")
                            item.url = `object`.getString("video_disp_name")
                            item.thumbnail = `object`.getString("video_thumbnail")
                            item.author = `object`.getString("video_name")
                            item.date = `object`.getString("user_view")
                            item.description = `object`.getString("user_download")
                            // Count 1 marks a video entry. The ad placeholders added below get 2
                            // and have no other fields set.
                            item.count = 1
                            AppConfig.randomVideos.add(item)

                            // After every six videos an ad placeholder is inserted
                            loadedCount++
                            if (loadedCount == 6) {
                                val adItem = MediaItem()
                                adItem.count = 2
                                AppConfig.randomVideos.add(adItem)
                                loadedCount = 0
                            }
                        }

                        // A new adapter is attached rather than the old one notified, so this path
                        // shows the list from its start.
                        videoAdapter = QuotesAdapter(
                            appContext!!,
                            AppConfig.randomVideos,
                            this@PopularFragment
                        )
                        recyclerView?.adapter = videoAdapter

                        // The page counter moves on only after the whole array is parsed. Setting
                        // loading back opens the scroll gate for the next page.
                        pageNo++
                        loading = true
                        progressDialog?.dismiss()
                    } catch (e: JSONException) {
                        progressDialog?.dismiss()
                    }
                }, Response.ErrorListener {
                    progressDialog?.dismiss()
                }) {}

            // Responses are not cached, so a page asked for again is fetched fresh.
            videoRequest.setShouldCache(false)
            // A new Volley queue is created for each request.
            Volley.newRequestQueue(appContext!!).add(videoRequest)
        } else {
            connectionLayout?.visibility = View.VISIBLE
        }
    }

    /**
     * Called from the scroll listener after it clears loading. It sends the same request as
     * loadVideos but notifies the existing adapter, so the grid keeps its scroll position.
     */
    private fun appendVideos() {

        if (AppConfig.isOnline(appContext!!)) {

            connectionLayout?.visibility = View.GONE
            progressDialog?.show()

            val url = AppConfig.apiBase + AppConfig.randomVideoEndpoint

            val requestParams = HashMap<String, String>()
            requestParams["category_name"] = AppConfig.appName
            requestParams["most_download"] = "1"
            requestParams["secure_token_key"] = AppConfig.token
            requestParams["pagination"] = "yes"
            requestParams["page_no"] = pageNo.toString()

            val videoRequest =
                object : JsonObjectRequest(Request.Method.POST, url, requestParams, Response.Listener { response ->

                    try {
                        val videoLinks = response.getJSONArray("data")

                        for (i in 0 until videoLinks.length()) {
                            val `object` = videoLinks.getJSONObject(i)
                            val item = MediaItem()
                            item.title = `object`.getString("video_id")
                            item.url = `object`.getString("video_disp_name")
                            item.thumbnail = `object`.getString("video_thumbnail")
                            item.author = `object`.getString("video_name")
                            item.date = `object`.getString("user_view")
                            item.description = `object`.getString("user_download")
                            item.count = 1
                            AppConfig.randomVideos.add(item)

                            // After every six videos an ad placeholder is inserted
                            loadedCount++
                            if (loadedCount == 6) {
                                val adItem = MediaItem()
                                adItem.count = 2
                                AppConfig.randomVideos.add(adItem)
                                loadedCount = 0
                            }
                        }
                        // Redraws the current adapter over the grown shared list. If no adapter
                        // was ever attached, nothing is redrawn.
                        videoAdapter?.notifyDataSetChanged()

                        pageNo++
                        loading = true
                        progressDialog?.dismiss()
                    } catch (e: JSONException) {
                        progressDialog?.dismiss()
                    }
                }, Response.ErrorListener {
                    // The next scroll to the end asks for the same page again.
                    loading = true
                    progressDialog?.dismiss()
                }) {}

            videoRequest.setShouldCache(false)
            Volley.newRequestQueue(appContext!!).add(videoRequest)
        } else {
            connectionLayout?.visibility = View.VISIBLE

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses the dialog so it doesn't stay open after the fragment is gone.
        progressDialog?.dismiss()
    }

    /**
     * Example: a counter of 1 becomes 2 and the detail opens at once. The next click finds 2,
     * resets it to 1 and shows an ad, so clicks take turns.
     */
    fun onVideoClicked(pos: Int) {
        selectedPosition = pos
        if (AppConfig.clickCounter == 2) {
            AppConfig.clickCounter = 1
            // The interstitial is preferred when loaded. Otherwise a StartApp ad is shown, and it
            // opens the detail whether it was hidden or never displayed.
            if (interstitialAd!!.isLoaded) {
                interstitialAd?.show()
            } else {
                StartAppAd(appContext).showAd(object : AdDisplayListener {
                    override fun adHidden(ad: Ad) {
                        openVideoDetail()
                    }

                    override fun adDisplayed(ad: Ad) {}

                    override fun adClicked(ad: Ad) {}

                    override fun adNotDisplayed(ad: Ad) {
                        openVideoDetail()
                    }
                })
            }
        } else {
            AppConfig.clickCounter++
            openVideoDetail()
        }
    }

    private fun initAds() {
        // The ad is built on the application instance rather than the activity.
        interstitialAd = InterstitialAd(MyApplication.instance)
        interstitialAd?.adUnitId = AppConfig.interstitialAdId
        adRequest = AdRequest.Builder().build()

        interstitialAd?.adListener = object : AdListener() {
            override fun onAdLoaded() {}

            // Closing a shown interstitial is the only way that path reaches the detail screen.
            override fun onAdClosed() {
                openVideoDetail()
            }
        }

        // The ad is loaded once per view creation.
        interstitialAd?.loadAd(adRequest)
    }

    private fun openVideoDetail() {
        // Saves the position for onResume to scroll back to after the detail screen.
        AppConfig.selectedPosition = selectedPosition
        val intent = Intent(
            appContext,
            VideoDetailActivity::class.java
        )
        // Extras come from the swapped fields: VideoLink from video_name, VideoName from
        // video_disp_name, view from user_view, download from user_download and videoId from
        // video_id. The position must be within the shared list.
        intent.putExtra("VideoLink", AppConfig.randomVideos[selectedPosition].author)
        intent.putExtra(
            "VideoName",
            AppConfig.randomVideos[selectedPosition].url
        )
        intent.putExtra(
            "view",
            AppConfig.randomVideos[selectedPosition].date
        )
        intent.putExtra(
            "download",
            AppConfig.randomVideos[selectedPosition].description
        )
        intent.putExtra(
            "videoId",
            AppConfig.randomVideos[selectedPosition].title
        )

        appContext?.startActivity(intent)
    }

}
