/*
 * Exit screen that shows the promoted apps from AppConfig in a grid, a banner ad when online, and
 * three labels that share one click listener. The rate label opens this package's store details
 * page, exit finishes the app's activities, and cancel goes back to HomeActivity.
 */
package com.gardaria.nepalistatus.activity

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.gardaria.nepalistatus.R
import com.gardaria.nepalistatus.adapter.AdsAdapter
import com.gardaria.nepalistatus.utils.AppConfig

class ExitActivity : AppCompatActivity(), View.OnClickListener {

    private var context: Context? = null

    private var adContainer: LinearLayout? = null
    private var rateLabel: TextView? = null
    private var exitLabel: TextView? = null
    private var cancelLabel: TextView? = null
    private var adList: RecyclerView? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exit)
        context = this

        adContainer = findViewById(R.id.layoutAdv)
        rateLabel = findViewById(R.id.lblRate)
        exitLabel = findViewById(R.id.lblExit)
        cancelLabel = findViewById(R.id.lblCancel)
        adList = findViewById(R.id.listAdv)

        // Three columns, so seven promoted apps fill rows of 3, 3 and 1.
        val mLayoutManager = GridLayoutManager(context, 3)
        adList?.layoutManager = mLayoutManager
        adList?.itemAnimator = DefaultItemAnimator()
        val dataList = AppConfig.instance.promotedApps
        val mAdapter = AdsAdapter(context!!, dataList)
        adList?.adapter = mAdapter

        rateLabel?.setOnClickListener(this)
        exitLabel?.setOnClickListener(this)
        cancelLabel?.setOnClickListener(this)
        // Same banner setup as the download screen: it is built only when AppConfig reports a
        // connection, and the container is cleared first.
        if (AppConfig.instance.isOnline(context!!)) {
            adContainer?.removeAllViews()
            val mAdView = AdView(context!!)
            mAdView.adSize = AdSize.SMART_BANNER
            mAdView.adUnitId = AppConfig.instance.nativeAdId
            adContainer?.addView(mAdView)
            val adRequest = AdRequest.Builder().build()
            mAdView.loadAd(adRequest)
        }
    }

    override fun onClick(view: View?) {
        // A null view gives a null id, and then no branch runs.
        val id: Int? = view?.getId()
        if (id != null) {
            if (id == R.id.lblRate) {
                try {
                    // The market URI needs an installed store app to handle it; without one,
                    // ActivityNotFoundException ends in a toast.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context?.packageName)))
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(applicationContext, "Play Store Not Installed", Toast.LENGTH_SHORT).show()
                }
            } else if (id == R.id.lblExit) {
                // finishAffinity closes this activity and every activity below it in the task that
                // shares its affinity.
                finishAffinity()
            } else if (id == R.id.lblCancel) {
                // A fresh HomeActivity is started rather than returning to an earlier one, and
                // this screen finishes afterwards.
                startActivity(Intent(context, HomeActivity::class.java))
                finish()
            }
        }
    }
}
