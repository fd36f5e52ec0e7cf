/*
 * Shows the privacy policy page in a WebView under an action bar with an up arrow, with a banner
 * ad below it when the device is online.
 */
package com.gardaria.nepalistatus.activity

import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.gardaria.nepalistatus.R
import com.gardaria.nepalistatus.utils.AppConfig

class PrivacyPolicyActivity : AppCompatActivity() {

    private var webView: WebView? = null
    private var adLayout: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = "Privacy Policy"

        adLayout = findViewById(R.id.layoutAdv)
        webView = findViewById(R.id.webview1)
        // Transparent, so the layout background shows behind the page.
        webView?.setBackgroundColor(Color.TRANSPARENT)
        // The page is fetched from a remote address each time this screen is created.
        webView?.loadUrl("http://policy.example/privacy/app/")
        val context = this

        // The banner is only requested when AppConfig.isOnline reports a connection; the ad layout
        // is cleared first so a single banner remains.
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
    }

    /**
     * The up arrow enabled in onCreate arrives as android.R.id.home and goes back the same way as
     * the system back key.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }
}
