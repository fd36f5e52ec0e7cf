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
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.Volley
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
import org.json.JSONObject

class LatestFragment : Fragment() {

    // UI Object
    private var retryText: TextView? = null
    private var connectionLayout: RelativeLayout? = null
    // Pagination
    var canLoadMore = true
    private var firstVisibleItem: Int = 0
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    // Ads
    private var interstitialAd: com.google.android.gms.ads.InterstitialAd? = null
    private var adRequest: com.google.android.gms.ads.AdRequest? = null
    // Other
    private var selectedPosition: Int = 0
    private var requestParams: HashMap<String, String>? = null
    private var context: Context? = null
    var progressDialog: ProgressDialog? = null
        private set

    // Video Recycler View
    var recyclerView: RecyclerView? = null
        private set
    // Video Adapter
    var adapter: QuotesAdapter? = null

    companion object {
        // Next page and videos since the last ad slot of the shared AppConfig.videos. They live as
        // long as the list, so a new instance that reuses it goes on from where it stopped.
        var pageNumber: Int = 1
        var itemsSinceAd: Int = 0
    }

    // Span Size Lookup: every seventh cell spans the full row
    private class SpanSizeLookup : GridLayoutManager.SpanSizeLookup() {

        override fun getSpanSize(position: Int): Int {
            // Positions 6, 13, 20 and so on return 2 and all others return 1. This matches the
            // placeholder added after every sixth video, as long as AppConfig.videos and
            // itemsSinceAd both start from empty and zero.
            return if ((position + 1) % 7 == 0) 2 else 1
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Initialize view
        val view = inflater.inflate(R.layout.fragment_latest, container, false)
        // Set Context
        context = activity
        // Initialize Selected Position
        AppConfig.selectedPosition = 0
        // Init Ads
        initAds()
        // UI Initialization
        connectionLayout = view.findViewById(R.id.layoutConnection)
        recyclerView = view.findViewById(R.id.listLatest)
        retryText = view.findViewById(R.id.txtRetry)
        // Set LayoutManager to RecyclerView
        val layoutManager = GridLayoutManager(context, 2, LinearLayoutManager.VERTICAL, false)
        layoutManager.spanSizeLookup = SpanSizeLookup()
        recyclerView?.layoutManager = layoutManager
        // Set item animator
        recyclerView?.itemAnimator = androidx.recyclerview.widget.DefaultItemAnimator()
        // Listen to scroll change
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls are checked, so scrolling back up never triggers a page
                // load.
                if (dy > 0) {
                    // Get current layout details
                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
                    // Load more when the last visible index reaches the end of the list. For
                    // example, first visible 10 plus 6 visible makes 16, which is at least a total
                    // of 16.
                    totalItemCount = layoutManager.itemCount
                    visibleItemCount = layoutManager.childCount
                    // Load more if possible
                    if (canLoadMore && (firstVisibleItem + visibleItemCount) >= totalItemCount) {
                        // Disallow load more until our request finish
                        canLoadMore = false
                        // Load Next page
                        loadNextPage()
                    }
                }
            }
        })
        // Initialize Dialog
        progressDialog = ProgressDialog(context)
        progressDialog?.setMessage(resources.getString(R.string.loading_data))
        progressDialog?.setCancelable(false)
        // On Try Again click listener
        retryText?.setOnClickListener {
            loadFirstPage()
        }
        return view
    }

    override fun onResume() {
        super.onResume()

        // A list already filled by an earlier instance is reused and scrolled back to the position
        // stored by openVideoDetail. Otherwise the first page is fetched.
        if (AppConfig.videos.size > 1) {
            adapter = QuotesAdapter(context!!, AppConfig.videos, this)
            recyclerView?.adapter = adapter
            recyclerView?.layoutManager?.scrollToPosition(AppConfig.selectedPosition)
        } else {
            loadFirstPage()
        }
    }

    private fun loadFirstPage() {
        // Check if there is network
        if (AppConfig.isOnline(context!!)) {
            connectionLayout?.visibility = View.GONE
            // Show Loading
            progressDialog?.show()
            // Load Feed
            // Set request parameters
            val url = AppConfig.apiBase + AppConfig.videoEndpoint

            val requestParams = HashMap<String,String>()
            requestParams["category_name"] = AppConfig.appName
            requestParams["secure_token_key"] = AppConfig.token
            requestParams["pagination"] = "yes"
            // pageNumber advances only after a response parses fully, so a failed page is
            // requested again with the same number.
            requestParams["page_no"] = pageNumber.toString()

            val jsonObjReq = object : JsonObjectRequest(Request.Method.POST, url, requestParams,
                    Response.Listener<JSONObject> { response ->
                        try {
                            // Parse Response
                            val feedArray = response.getJSONArray("data")
                            // Parse each single video
                            for (i in 0 until feedArray.length()) {
                                // getString and getJSONObject throw JSONException when a key is
                                // missing. Items added before that point stay in the list, while
                                // pageNumber and canLoadMore keep their old values.
                                val feedObj = feedArray.getJSONObject(i)
                                val mediaItem = MediaItem()

                                // The fields are stored under other names: title holds video_id,
                                // url holds video_disp_name, author holds video_name, date holds
                                // user_view and description holds user_download. openVideoDetail
                                // reads them back through the same fields, so both places must
                                // change together.
                                mediaItem.title = feedObj.getString("video_id")
                                mediaItem.url = feedObj.getString("video_disp_name")
                                mediaItem.thumbnail = feedObj.getString("video_thumbnail")
                                mediaItem.author = feedObj.getString("video_name")
                                mediaItem.date = feedObj.getString("user_view")
                                mediaItem.description = feedObj.getString("user_download")
                                // A count of 1 marks a real video; 2 marks the empty ad
                                // placeholder below.
                                mediaItem.count = 1

                                AppConfig.videos.add(mediaItem)
                                // Count items since the last ad slot
                                itemsSinceAd += 1

                                // If Time to show Ad
                                if (itemsSinceAd == 6) {
                                    // After six videos an empty placeholder is appended and the
                                    // counter restarts. For example, 14 videos give indices 0 to 5
                                    // and 7 to 12 as videos, 6 and 13 as placeholders, and 14 and
                                    // 15 as videos.
                                    val emptyMediaItem = MediaItem()
                                    emptyMediaItem.count = 2

                                    AppConfig.videos.add(emptyMediaItem)
                                    itemsSinceAd = 0
                                }
                            }

                            // A new adapter is built over the shared AppConfig.videos list,
                            // replacing any adapter set in onResume().
                            adapter = QuotesAdapter(context!!, AppConfig.videos, this@LatestFragment)
                            // Set adapter
                            recyclerView?.adapter = adapter
                            // Increment page number
                            pageNumber++
                            // Allow load more
                            canLoadMore = true
                            // Hide Dialog
                            progressDialog?.dismiss()
                        } catch (e: JSONException) {
                            progressDialog?.dismiss()
                        }
                    }, Response.ErrorListener {
                // On a network error only the dialog is dismissed.
                progressDialog?.dismiss()
            }) {
            }
            jsonObjReq.setShouldCache(false)
            // Add Request to RequestQueue
            Volley.newRequestQueue(context!!).add(jsonObjReq)
        }
        else {
            // Without a network no request is sent. The retry text calls loadFirstPage again.
            connectionLayout?.visibility = View.VISIBLE
        }
    }

    private fun loadNextPage() {

        // Check if there is network
        if (AppConfig.isOnline(context!!)) {
            connectionLayout?.visibility = View.GONE
            // Show Loading
            progressDialog?.show()
            // Load Feed
            // Set request parameters
            val url = AppConfig.apiBase + AppConfig.videoEndpoint

            val requestParams = HashMap<String,String>()
            requestParams["category_name"] = AppConfig.appName
            requestParams["secure_token_key"] = AppConfig.token
            requestParams["pagination"] = "yes"
            requestParams["page_no"] = pageNumber.toString()

            val jsonObjReq = object : JsonObjectRequest(Request.Method.POST, url, requestParams,
                    Response.Listener<JSONObject> { response ->
                        try {
                            // Parse Response
                            val feedArray = response.getJSONArray("data")
                            // Parse each single video
                            for (i in 0 until feedArray.length()) {
                                val feedObj = feedArray.getJSONObject(i)
                                val mediaItem = MediaItem()

                                mediaItem.title = feedObj.getString("video_id")
                                mediaItem.url = feedObj.getString("video_disp_name")
                                mediaItem.thumbnail = feedObj.getString("video_thumbnail")
                                mediaItem.author = feedObj.getString("video_name")
                                mediaItem.date = feedObj.getString("user_view")
                                mediaItem.description = feedObj.getString("user_download")
                                mediaItem.count = 1

                                // Same parsing and ad-slot rule as in loadFirstPage, so page
                                // boundaries do not reset the six-item count.
                                AppConfig.videos.add(mediaItem)
                                // Count items since the last ad slot
                                itemsSinceAd += 1

                                // If Time to show Ad
                                if (itemsSinceAd == 6) {
                                    val emptyMediaItem = MediaItem()
                                    emptyMediaItem.count = 2

                                    AppConfig.videos.add(emptyMediaItem)
                                    itemsSinceAd = 0
                                }
                            }
                            // Notify adapter
                            adapter?.notifyDataSetChanged()
                            // Increment page number
                            pageNumber++
                            // Allow load more
                            canLoadMore = true
                            // Hide Dialog
                            progressDialog?.dismiss()
                        } catch (e: JSONException) {
                            progressDialog?.dismiss()
                        }
                    }, Response.ErrorListener {
                // The same page is asked for again on the next scroll to the end.
                canLoadMore = true
                progressDialog?.dismiss()
            }) {
            }
            jsonObjReq.setShouldCache(false)
            // Add Request to RequestQueue
            Volley.newRequestQueue(context!!).add(jsonObjReq)
        }
        else {
            connectionLayout?.visibility = View.VISIBLE
        }
    }

    private fun initAds() {
        // Create interstitial ad
        interstitialAd = com.google.android.gms.ads.InterstitialAd(MyApplication.instance)
        interstitialAd?.adUnitId = AppConfig.interstitialAdId
        adRequest = com.google.android.gms.ads.AdRequest.Builder().build()

        interstitialAd?.setAdListener(object : com.google.android.gms.ads.AdListener() {
            override fun onAdClosed() {
                openVideoDetail()
            }

            override fun onAdLoaded() {

            }
        })
        // Prepare Interstitial
        interstitialAd?.loadAd(adRequest)
    }

    /**
     * AppConfig.clickCounter alternates between 1 and 2. Odd selections open the detail screen
     * directly; even ones try an interstitial first.
     */
    fun onVideoSelected(position: Int) {
        // Set Position
        selectedPosition = position
        // Every second selection shows an interstitial ad
        if (AppConfig.clickCounter == 2) {
            // Reset the click counter
            AppConfig.clickCounter = 1
            // Show Inters Ad
            if (interstitialAd?.isLoaded!!) {
                interstitialAd?.show()
            } else {
                // Show StartApp Inters Ad
                val startAppAd = StartAppAd(context)
                // Both adHidden and adNotDisplayed open the detail screen, so the selection leads
                // to it whether or not the ad appears.
                startAppAd.showAd(object : AdDisplayListener {
                    override fun adHidden(ad: Ad?) {
                        // Open Video Detail
                        openVideoDetail()
                    }

                    override fun adDisplayed(ad: Ad?) {

                    }

                    override fun adClicked(ad: Ad?) {

                    }

                    override fun adNotDisplayed(ad: Ad?) {
                        // Open Video Detail
                        openVideoDetail()
                    }
                })
            }
        } else {
            // Count the click
            AppConfig.clickCounter++
            // Open Video Detail
            openVideoDetail()
        }
    }

    private fun openVideoDetail() {
        // Store Selected Position
        AppConfig.selectedPosition = selectedPosition
        val intent = Intent(context, VideoDetailActivity::class.java)
        // Extras are taken from the renamed fields. VideoLink comes from author (video_name), and
        // VideoName comes from url (video_disp_name).
        intent.putExtra("VideoLink", AppConfig.videos[selectedPosition].author)
        intent.putExtra("VideoName", AppConfig.videos[selectedPosition].url)
        intent.putExtra("view", AppConfig.videos[selectedPosition].date)
        intent.putExtra("download", AppConfig.videos[selectedPosition].description)
        intent.putExtra("videoId", AppConfig.videos[selectedPosition].title)
        context?.startActivity(intent)
    }

    fun clearRequestParams() {
        requestParams?.clear()
    }

    override fun onDestroy() {
        super.onDestroy()
        clearRequestParams()
        progressDialog?.dismiss()
    }

}
