/*
 * Lists text statuses fetched by a Volley POST and opens the chosen one in TextDetailActivity.
 * onCreate sets up the views, starts loading an interstitial and calls loadTexts. The response
 * rebuilds the shared categories list and attaches a new TextStatusAdapter over it. onItemClicked
 * receives a list index, and selectedPosition carries that index to openDetail, which may run
 * right away or later from an ad callback.
 */
package com.gardaria.nepalistatus.activity

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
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
import com.gardaria.nepalistatus.adapter.TextStatusAdapter
import com.gardaria.nepalistatus.utils.AppConfig
import com.gardaria.nepalistatus.utils.Category
import com.gardaria.nepalistatus.utils.JsonObjectRequest
import com.gardaria.nepalistatus.utils.MyApplication
import com.startapp.android.publish.adsCommon.Ad
import com.startapp.android.publish.adsCommon.StartAppAd
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener

import org.json.JSONException
import org.json.JSONObject

/**
 * Fetches text statuses into the shared AppConfig.instance.categories list, replacing what an
 * earlier load put there and inserting an ad slot after every sixth text. Item clicks open
 * TextDetailActivity, with an ad before every other opening.
 */
class TextStatusActivity : AppCompatActivity() {

    private var adLayout: RelativeLayout? = null
    private var connectionLayout: RelativeLayout? = null
    private var retryText: TextView? = null
    /**
     * Public, as are appContext, progressDialog and listCount, unlike the other fields.
     */
    var recyclerView: RecyclerView? = null

    var appContext: Context? = null
    var progressDialog: ProgressDialog? = null
    /**
     * Texts added since the last ad slot. Between loop turns it stays in 0..5, because reaching 6
     * inserts a slot and resets it.
     */
    var listCount: Int = 0
    /**
     * Kept in a field because openDetail may run later from an ad listener that has no position
     * argument.
     */
    private var selectedPosition: Int = 0

    private var interstitialAd: InterstitialAd? = null
    private var adRequest: AdRequest? = null

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_text_status)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = "Text Status"
        appContext = this

        // The interstitial starts loading before the list request, so it has the time of the first
        // open to become ready for the second click.
        setupInterstitialAd()

        adLayout = findViewById(R.id.layoutAdv)

        connectionLayout = findViewById(R.id.layoutConnection)
        recyclerView = findViewById(R.id.textList)
        retryText = findViewById(R.id.txtRetry)

        // A span count of 1 gives a single-column list.
        val mLayoutManager = GridLayoutManager(appContext, 1)
        recyclerView?.layoutManager = mLayoutManager
        recyclerView?.itemAnimator = DefaultItemAnimator()

        progressDialog = ProgressDialog(appContext)
        progressDialog?.setMessage(getString(R.string.loading_data))
        // The dialog cannot be dismissed by the user. The success, JSON-error and request-error
        // paths each dismiss it, and so does onDestroy when the screen goes first.
        progressDialog?.setCancelable(false)

        // Retrying repeats the online check and the whole request. A failed request shows the
        // same retry.
        retryText?.setOnClickListener { loadTexts() }

        loadTexts()

        if (AppConfig.instance.isOnline(this)) {
            adLayout?.removeAllViews()
            val adView = AdView(this)
            adView.adSize = AdSize.SMART_BANNER
            adView.adUnitId = AppConfig.instance.nativeAdId
            adLayout?.addView(adView)
            val adRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)
        }
    }

    private fun loadTexts() {
        // When offline, no request is made and no dialog shows. Only the retry layout appears.
        if (AppConfig.instance.isOnline(appContext!!)) {
            connectionLayout?.visibility = View.GONE
            progressDialog?.show()
            // The URL is the base and the endpoint joined with no separator added.
            val bindURL = AppConfig.instance.apiBase + AppConfig.instance.textStatusEndpoint
            val params: MutableMap<String, String> = HashMap()
            params["category_name"] = AppConfig.instance.appName
            params["secure_token_key"] = AppConfig.instance.token
            // The trailing {} makes an anonymous subclass with no overrides, so the request
            // behaves as the project's JsonObjectRequest with these POST params.
            val jsonObjectRequest: JsonObjectRequest = object : JsonObjectRequest(Request.Method.POST, bindURL, params, Response.Listener<JSONObject> { response ->
                try {
                    // A missing or non-array "data" throws before the clear below, so the old list
                    // is left as it was. A bad entry later in the loop throws after the clear,
                    // leaving the list partly rebuilt while the adapter is not replaced.
                    val jsonArray = response.getJSONArray("data")
                    val jsonArrayLength = jsonArray.length()
                    // Each load starts the list and the count toward the next ad slot again. For
                    // example, 14 texts add slots after the 6th and 12th, leaving listCount at 2.
                    AppConfig.instance.categories.clear()
                    listCount = 0
                    for (i in 0 until jsonArrayLength) {
                        val jsonObject = jsonArray.getJSONObject(i)
                        val category = Category()
                        category.name = jsonObject.getString("text_message")
                        // Sort order 1 marks a real text, as opposed to the ad slot inserted
                        // below.
                        category.sortOrder = 1
                        AppConfig.instance.categories.add(category)
                        listCount += 1
                        // An ad slot (sort order 2) follows every sixth text
                        if (listCount == 6) {
                            val advCategory = Category()
                            advCategory.sortOrder = 2
                            AppConfig.instance.categories.add(advCategory)
                            listCount = 0
                        }
                    }
                    // A new adapter is attached on each load, over the same shared list instance
                    // that TextDetailActivity later reads.
                    recyclerView?.adapter = TextStatusAdapter(appContext!!, AppConfig.instance.categories)
                    progressDialog?.dismiss()
                } catch (e: JSONException) {
                    progressDialog?.dismiss()
                    connectionLayout?.visibility = View.VISIBLE
                }
            }, Response.ErrorListener {
                progressDialog?.dismiss()
                connectionLayout?.visibility = View.VISIBLE
            }) {}
            // Turning off caching means each retry fetches from the network instead of replaying a
            // stored response.
            jsonObjectRequest.setShouldCache(false)
            // A new request queue is created on every load.
            Volley.newRequestQueue(appContext!!)
                    .add(jsonObjectRequest)
        } else {
            connectionLayout?.visibility = View.VISIBLE
        }
    }

    override fun onDestroy() {
        // Dismissed before super so a request still running does not leave a dialog attached to a
        // finished window.
        progressDialog?.dismiss()
        super.onDestroy()
    }

    private fun setupInterstitialAd() {
        // Built on MyApplication.instance rather than this activity. loadAd is called only here,
        // once per onCreate.
        interstitialAd = InterstitialAd(MyApplication.instance)
        interstitialAd?.setAdUnitId(AppConfig.instance.interstitialAdId)
        adRequest = AdRequest.Builder().build()
        interstitialAd?.setAdListener(object : AdListener() {
            // On the ad turn the detail screen opens only after the user closes the interstitial.
            override fun onAdClosed() {
                openDetail()
            }

            override fun onAdLoaded() {}
        })

        interstitialAd?.loadAd(adRequest)
    }

    /**
     * clickCounter lives in AppConfig, so the alternation survives screen changes. Starting from 1,
     * the first click opens directly and sets it to 2. The next click shows an ad and resets it to
     * 1.
     */
    fun onItemClicked(position: Int) {
        selectedPosition = position
        if (AppConfig.instance.clickCounter == 2) {
            AppConfig.instance.clickCounter = 1
            // interstitialAd is set in onCreate, so the !! holds whenever a click arrives.
            if (interstitialAd?.isLoaded!!) {
                interstitialAd?.show()
            } else {
                // Fallback when the interstitial is not ready. Both adHidden and adNotDisplayed
                // call openDetail, so the detail opens whether or not this ad appears.
                val startAppAd = StartAppAd(this)
                startAppAd.showAd(object : AdDisplayListener {
                    override fun adHidden(ad: Ad) { openDetail() }
                    override fun adDisplayed(ad: Ad) {}
                    override fun adClicked(ad: Ad) {}
                    override fun adNotDisplayed(ad: Ad) { openDetail() }
                })
            }
        } else {
            AppConfig.instance.clickCounter += 1
            openDetail()
        }
    }

    private fun openDetail() {
        // The index goes into AppConfig as well as the "pos" extra. It refers to the list with ad
        // slots included, which matches the pager's pages in TextDetailActivity.
        AppConfig.instance.selectedPosition = selectedPosition
        val intent = Intent(this, TextDetailActivity::class.java)
        intent.putExtra("pos", selectedPosition)
        startActivity(intent)
    }
}
