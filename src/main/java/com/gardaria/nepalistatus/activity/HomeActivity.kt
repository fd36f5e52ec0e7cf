/*
 * Runs the home screen. On creation it loads preferences, sets up interstitial, native and banner
 * ads, and may show a rate-us or a first-run disclaimer dialog. It also fetches a promoted-app
 * list into AppConfig when that list holds one entry or fewer. Each navigation button and Back set
 * pendingAction and then call showAdThenOpen, which shows the loaded interstitial or else a
 * StartApp ad, and opens the chosen screen once the ad closes or cannot be shown. Loaded native
 * ads and the remote list are kept in AppConfig's shared state rather than in the activity.
 */
package com.gardaria.nepalistatus.activity

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.Volley
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.gardaria.nepalistatus.R
import com.gardaria.nepalistatus.utils.AppConfig
import com.gardaria.nepalistatus.utils.JsonObjectRequest
import com.gardaria.nepalistatus.utils.MyApplication
import com.gardaria.nepalistatus.utils.PrefsManager
import com.startapp.android.publish.adsCommon.Ad
import com.startapp.android.publish.adsCommon.StartAppAd
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class HomeActivity : AppCompatActivity() {

    /**
     * Null until onCreate fetches it from PrefsManager.accessor.
     */
    private var prefs: PrefsManager? = null
    private var adLoader: AdLoader? = null
    /**
     * Created in setupInterstitial and reloaded in onResume. showAdThenOpen reads isLoaded with
     * !!, so setupInterstitial must run before any button handler.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * The one request built in setupInterstitial, reused for every interstitial load.
     */
    private var adRequest: AdRequest? = null
    var appContext: Context? = null
        private set
    private var adLayout: LinearLayout? = null
    /**
     * Stays 0 until a button or Back is pressed. Codes outside 1 to 4 open nothing in either ad
     * listener.
     */
    var pendingAction: Int = 0 // 1=video,2=image,3=text,4=exit
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        // Set first because fetchAppList and the StartApp fallback dereference appContext with !!
        // or pass it on.
        appContext = this

        prefs = PrefsManager.accessor.getOrCreate(appContext!!)
        // Called before any of the accessor values rateus, rateusCount or firstRun are read below.
        prefs?.loadPrefs()

        setupInterstitial()
        setupNativeAds()

        // Banner ad in the layout
        adLayout = findViewById(R.id.layoutAdv)
        val appConfig = AppConfig.instance
        if (appConfig.isOnline(this)) {
            // Clears whatever the layout holds before the new AdView is added to it.
            adLayout?.removeAllViews()
            val adView = AdView(this).apply {
                adSize = AdSize.SMART_BANNER
                adUnitId = AppConfig.instance.nativeAdId
                adLayout?.addView(this)
            }
            val adReq = AdRequest.Builder().build()
            adView.loadAd(adReq)
        }

        // Rate-us dialog
        if (PrefsManager.accessor.rateus!!) {
            var count = PrefsManager.accessor.rateusCount
            // The dialog appears every third launch while the flag is on: a stored 0 becomes 1, 1
            // becomes 2, and 2 shows the dialog and resets to 0.
            if (count == 2) {
                count = 0
                AlertDialog.Builder(this)
                    .setTitle(resources.getString(R.string.rate_app))
                    .setMessage(resources.getString(R.string.rate_desc))
                    .setPositiveButton(resources.getString(R.string.ratenow)) { _: DialogInterface, _: Int ->
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse("market://details?id=$packageName")
                        try {
                            // The flag is turned off after this try/catch, so it is cleared even
                            // when no Play Store app can handle the market URI.
                            startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            Toast.makeText(applicationContext, "Play Store Not Installed", Toast.LENGTH_SHORT).show()
                        }
                        // Rated: the flag goes off, so the dialog is not shown again.
                        prefs?.putBoolean(PrefsManager.accessor.rateusKey, false)
                    }
                    .setNegativeButton(resources.getString(R.string.later), NoOpClickListener)
                    .show()
            } else {
                count++
            }
            // Saved on every launch while the flag is on, including the reset to 0. Choosing Later
            // keeps the flag, so the dialog returns after two more launches.
            prefs?.putInt(PrefsManager.accessor.rateusCountKey, count)
        }

        // First-run disclaimer
        if (PrefsManager.accessor.firstRun == 0) {
            // Only the OK button writes 1 under firstKey. Dismissing the dialog any other way
            // writes nothing.
            AlertDialog.Builder(this)
                .setTitle(resources.getString(R.string.disclaimer))
                .setMessage(resources.getString(R.string.disclaimer_desc))
                .setPositiveButton(resources.getString(R.string.ok)) { _, _ ->
                    prefs?.putInt(PrefsManager.accessor.firstKey, 1)
                }
                .show()
        }

        // Fetch remote app list if not already loaded
        if (AppConfig.instance.promotedApps.size <= 1) {
            // A list that already has two or more entries skips the network call.
            fetchAppList()
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            // The catch also absorbs the exception if interstitialAd is null, since the !! here
            // would throw.
            if (!interstitialAd!!.isLoaded && !interstitialAd!!.isLoading) {
                interstitialAd?.loadAd(adRequest)
            }
        } catch (_: Exception) {
            // ignore ad loading errors
        }
    }

    // -----------------------
    // UI Actions
    // -----------------------

    fun openVideo(v: View) {
        // Each handler sets pendingAction before calling showAdThenOpen, because the
        // interstitial's onAdClosed reads the field and not the argument.
        pendingAction = 1
        showAdThenOpen(pendingAction)
    }

    fun openImage(v: View) {
        pendingAction = 2
        showAdThenOpen(pendingAction)
    }

    fun openText(v: View) {
        pendingAction = 3
        showAdThenOpen(pendingAction)
    }

    fun shareApp(v: View) {
        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.type = "text/plain"
        val shareSubject = appContext?.resources?.getString(R.string.app_name)
        // The body is the app name followed by the fixed store link for this package.
        val shareBody = "\nDownload ${appContext?.resources?.getString(R.string.app_name)} App for Lattest Video Status\n\n" +
                "https://play.google.com/store/apps/details?id=com.gardaria.nepalistatus \n\n"
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject)
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
        startActivity(Intent.createChooser(sharingIntent, "choose one"))
    }

    override fun onBackPressed() {
        // super.onBackPressed is never called, so Back does not finish the activity here. Leaving
        // goes through ExitActivity after the ad.
        pendingAction = 4
        showAdThenOpen(pendingAction)
    }

    // -----------------------
    // Remote data and ads
    // -----------------------

    /**
     * Fetch the promoted-app list (used to populate AppConfig.promotedApps)
     */
    private fun fetchAppList() {
        val appConfig = AppConfig.instance
        // When offline no request is sent and the list is unchanged, so the fetch is tried again
        // on the next onCreate.
        if (appConfig.isOnline(appContext!!)) {
            val url = appConfig.apiBase + appConfig.adsAppEndpoint
            val post = HashMap<String, String>()
            post["application_id"] = appConfig.applicationId
            post["secure_token_key"] = appConfig.token

            // Only method, urll and map are forwarded to JsonObjectRequest. The POST body carries
            // the application id and the token.
            val req = StatusRequest(url, post, Request.Method.POST, url, post, appListListener = AppListListener, errorListener = NoOpErrorListener)
            // Turns off Volley's cache, so the list is fetched from the server rather than served
            // from a cached response.
            req.setShouldCache(false)
            // A new RequestQueue is created on each call.
            Volley.newRequestQueue(appContext!!).add(req)
        }
    }

    /**
     * Setup an interstitial ad
     */
    private fun setupInterstitial() {
        // Built on the application instance rather than on this activity.
        interstitialAd = InterstitialAd(MyApplication.instance)
        interstitialAd?.setAdUnitId(AppConfig.instance.interstitialAdId)
        adRequest = AdRequest.Builder().build()

        interstitialAd?.setAdListener(object : AdListener() {
            override fun onAdLoaded() { /*no-op*/ }
            // Navigation happens only here when the interstitial was shown, using whatever
            // pendingAction holds when the ad closes.
            override fun onAdClosed() {
                when (pendingAction) {
                    1 -> startActivity(Intent(this@HomeActivity, VideoStatusActivity::class.java))
                    2 -> startActivity(Intent(this@HomeActivity, ImageStatusActivity::class.java))
                    3 -> startActivity(Intent(this@HomeActivity, TextStatusActivity::class.java))
                    4 -> startActivity(Intent(appContext, ExitActivity::class.java))
                }
            }
        })
        // Request interstitial
        interstitialAd?.loadAd(adRequest)
    }

    /**
     * Loads native ads into AppConfig.videoAds.
     */
    private fun setupNativeAds() {
        adLoader = AdLoader.Builder(MyApplication.instance, AppConfig.instance.bannerAdId)
            .forUnifiedNativeAd(NativeAdListener)
            .withAdListener(AdFailedListener())
            .build()

        val reqNative = AdRequest.Builder().build()
        // Asks for up to 10 native ads. NativeAdListener appends each one that loads to
        // AppConfig.videoAds, and AdFailedListener ignores failures.
        adLoader?.loadAds(reqNative, 10)
    }

    /**
     * Central logic to show interstitial ad (if available) and then open the requested activity/exit.
     */
    private fun showAdThenOpen(actionCode: Int) {
        // When an interstitial is ready it is shown and nothing opens until its onAdClosed runs.
        // Otherwise the StartApp fallback is used.
        if (interstitialAd?.isLoaded!!) {
            interstitialAd?.show()
        } else {
            // If local ad not available, try startapp as fallback
            val ad = StartAppAd(appContext)
            // The target opens both when the ad is hidden and when it could not be shown at all,
            // so navigation does not depend on an ad being available.
            ad.showAd(object : AdDisplayListener {
                override fun adHidden(ad: Ad) {
                    when (actionCode) {
                        1 -> startActivity(Intent(this@HomeActivity, VideoStatusActivity::class.java))
                        2 -> startActivity(Intent(this@HomeActivity, ImageStatusActivity::class.java))
                        3 -> startActivity(Intent(this@HomeActivity, TextStatusActivity::class.java))
                        4 -> startActivity(Intent(appContext, ExitActivity::class.java))
                    }
                }

                // Displaying or clicking the ad does not navigate; only adHidden or adNotDisplayed
                // does.
                override fun adDisplayed(ad: Ad) {}
                override fun adClicked(ad: Ad) {}
                override fun adNotDisplayed(ad: Ad) {
                    when (actionCode) {
                        1 -> startActivity(Intent(this@HomeActivity, VideoStatusActivity::class.java))
                        2 -> startActivity(Intent(this@HomeActivity, ImageStatusActivity::class.java))
                        3 -> startActivity(Intent(this@HomeActivity, TextStatusActivity::class.java))
                        4 -> startActivity(Intent(appContext, ExitActivity::class.java))
                    }
                }
            })
        }
    }

    // -----------------------
    // Helper listeners & classes
    // -----------------------

    /**
     * POST request for the remote app list.
     */
    private class StatusRequest(
        url: String,
        params: HashMap<String, String>,
        method: Int,
        urll: String,
        map: Map<String, String>,
        appListListener: Response.Listener<JSONObject>,
        errorListener: Response.ErrorListener
    ) : JsonObjectRequest(method, urll, map, appListListener, errorListener)

    /**
     * Listener used for parsing the promoted app list.
     */
    private object AppListListener : Response.Listener<JSONObject> {
        /**
         * Expects an object whose "data" array holds items with string keys name, store_link and
         * icon. Items are appended to promotedApps without clearing what it already holds.
         */
        override fun onResponse(response: JSONObject) {
            try {
                // A missing key throws part way through the loop. Items parsed before the bad one
                // stay in promotedApps, and the rest are dropped.
                val arr: JSONArray = response.getJSONArray("data")
                for (i in 0 until arr.length()) {
                    val item = arr.getJSONObject(i)
                    val list = HashMap<String, String>()
                    list["name"] = item.getString("name")
                    list["store_link"] = item.getString("store_link")
                    list["icon"] = item.getString("icon")
                    AppConfig.instance.promotedApps.add(list)
                }
            } catch (e: JSONException) {
                // parse errors are silently ignored
            }
        }
    }

    // dummy listeners that do nothing (no-op)
    private object NoOpErrorListener : Response.ErrorListener {
        /**
         * Errors leave promotedApps unchanged, so the fetch is retried on the next onCreate while
         * the list is still at one entry or fewer.
         */
        override fun onErrorResponse(error: VolleyError) { /* no-op */ }
    }

    /**
     * Passed as the Later button's listener, so the dialog closes without any preference being
     * written.
     */
    private object NoOpClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) { /* no-op */ }
    }

    // Native ad listener
    private object NativeAdListener : UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {
        /**
         * Ads are appended in the order they arrive and are never removed here.
         */
        override fun onUnifiedNativeAdLoaded(ad: UnifiedNativeAd) {
            AppConfig.instance.videoAds.add(ad)
        }
    }

    // Ad-failed listener
    private class AdFailedListener : AdListener() {
        /**
         * A failed load adds nothing to AppConfig.videoAds.
         */
        override fun onAdFailedToLoad(errorCode: Int) { /* no-op */ }
    }
}
