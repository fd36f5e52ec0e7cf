/*
 * Lists downloaded video files from a folder on external storage in a two-column grid, with a
 * full-width ad placeholder after every six files, and opens the tapped file in
 * DownloadStatusActivity. onResume rebuilds the list each time the fragment comes back.
 * QuotesAdapter2 receives this fragment, so its taps come back through onItemClick. A click
 * counter shared through AppConfig decides whether an ad comes first, and on every path
 * openDownloadStatus later reads the stored position.
 */
package com.gardaria.nepalistatus.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.gardaria.nepalistatus.R
import com.gardaria.nepalistatus.activity.DownloadStatusActivity
import com.gardaria.nepalistatus.adapter.QuotesAdapter2
import com.gardaria.nepalistatus.utils.AppConfig
import com.gardaria.nepalistatus.utils.MyApplication
import com.gardaria.nepalistatus.utils.StatusData
import com.startapp.android.publish.adsCommon.Ad
import com.startapp.android.publish.adsCommon.StartAppAd
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener
import java.io.File
import java.util.ArrayList

class DownloadFragment : Fragment() {

    private var recyclerView: RecyclerView? = null
    private var emptyLayout: RelativeLayout? = null
    private var context: Context? = null
    /**
     * Files added since the last ad placeholder; reset to 0 at each placeholder and at each
     * reload.
     */
    private var adSlotCounter = 0
    /**
     * Last tapped adapter index, placeholder rows included. It is stored so ad callbacks that fire
     * later still know which entry to open.
     */
    private var position: Int = 0
    private var interstitialAd: InterstitialAd? = null
    private var adRequest: AdRequest? = null
    private val downloads = ArrayList<StatusData>()

    // An ad is shown before opening the item whenever the shared click counter has reached 2
    fun onItemClick(position: Int) {
        this.position = position
        // Starting from 1, the counter alternates: a click at 1 raises it to 2 and opens the item
        // directly, and the next click at 2 drops it to 1 and shows an ad.
        if (AppConfig.clickCounter == 2) {
            AppConfig.clickCounter = 1
            // Every path ends in openDownloadStatus: directly, from the interstitial listener's
            // onAdClosed(), or from the StartAppAd hidden or not-displayed callbacks.
            if (interstitialAd!!.isLoaded) {
                interstitialAd!!.show()
            } else {
                val startAppAd = StartAppAd(this.context)
                startAppAd.showAd(object : AdDisplayListener {
                    override fun adHidden(ad: Ad) {
                        openDownloadStatus()
                    }

                    override fun adDisplayed(ad: Ad) {}

                    override fun adClicked(ad: Ad) {}

                    override fun adNotDisplayed(ad: Ad) {
                        openDownloadStatus()
                    }
                })
            }
        } else {
            AppConfig.clickCounter += 1
            openDownloadStatus()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_download, container, false)
        this.context = this.activity
        initAds()
        recyclerView = view.findViewById(R.id.listDownload)
        emptyLayout = view.findViewById(R.id.layoutConnection)
        val gridLayoutManager = GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false)
        gridLayoutManager.spanSizeLookup = DownloadSpanLookup()
        this.recyclerView?.layoutManager = gridLayoutManager
        this.recyclerView!!.itemAnimator = DefaultItemAnimator()
        return view
    }

    override fun onResume() {
        super.onResume()
        // Clearing first keeps repeated calls from duplicating entries, since loadDownloads only
        // appends, and the ad slots start counting again with the list.
        downloads.clear()
        adSlotCounter = 0
        loadDownloads()
    }

    private fun loadDownloads() {
        val path = Environment.getExternalStorageDirectory()
        val folder = path.path + "/${AppConfig.videoFolderName}"
        val directory = File(folder)
        // If the folder does not exist, list() returns null and the size check below throws inside
        // the try, so the catch shows the empty layout.
        val files = directory.list()
        try {
            if (files.size == 0) {
                emptyLayout!!.visibility = View.VISIBLE
            } else {
                emptyLayout!!.visibility = View.GONE
                for (file in files) {
                    val status = StatusData()
                    status.title = file
                    // Fixed values fill the remaining fields. count 1 marks a real file, while
                    // placeholders use count 2 and carry no path.
                    status.link = "1"
                    status.image = ""
                    // The full path is kept in description, and openDownloadStatus sends it as the
                    // url extra.
                    status.description = "${directory.path}/$file"
                    status.date = "1"
                    status.count = 1
                    downloads.add(status)
                    adSlotCounter += 1
                    // After every sixth file an ad placeholder entry is inserted
                    if (adSlotCounter == 6) {
                        val adStatus = StatusData()
                        adStatus.count = 2
                        downloads.add(adStatus)
                        adSlotCounter = 0
                    }
                }
                // The adapter is replaced on every reload, and the fragment is passed so item taps
                // reach onItemClick.
                val adapter = QuotesAdapter2(activity!!, downloads, this)
                recyclerView!!.adapter = adapter
            }
        } catch (e: Exception) {
            emptyLayout!!.visibility = View.VISIBLE
        }

    }

    private fun initAds() {
        // Runs on each onCreateView. The interstitial is requested once here, and its onAdClosed
        // opens the stored position.
        interstitialAd = InterstitialAd(MyApplication.instance)
        interstitialAd?.setAdUnitId(AppConfig.interstitialAdId)
        this.adRequest = AdRequest.Builder().build()
        interstitialAd?.setAdListener(object : AdListener() {
            override fun onAdLoaded() {}
            override fun onAdClosed() {
                openDownloadStatus()
            }
        })
        interstitialAd?.loadAd(this.adRequest)
    }

    private fun openDownloadStatus() {
        // The tapped index is also written to AppConfig.selectedPosition, next to the path and
        // name extras.
        AppConfig.selectedPosition = this.position
        val intent = Intent(context, DownloadStatusActivity::class.java)
        intent.putExtra("url", downloads[this.position].description)
        intent.putExtra("name", downloads[this.position].title)
        this.context?.startActivity(intent)
    }

    // Every seventh cell spans the full row
    internal class DownloadSpanLookup : GridLayoutManager.SpanSizeLookup() {

        override fun getSpanSize(position: Int): Int {
            // Indices 6, 13 and 20 take both columns, which matches where loadDownloads puts
            // placeholders, since each one follows exactly six files.
            return if ((position + 1) % 7 == 0) {
                2
            } else {
                1
            }
        }
    }
}
