/*
 * Shows three status screens behind a bottom navigation bar and puts a full-screen ad in front of
 * two menu destinations. A tab tap swaps a new Latest, Popular or Download fragment into the main
 * frame and retitles the action bar. A menu choice stores a numeric option in selectedOption.
 * showAdAndOpen then shows the Google interstitial if one is loaded, or a StartApp ad if not, and
 * when that ad closes or fails to show, the search or privacy screen for the option starts.
 * initAds runs in onCreate before the menu can be used, and onResume asks for a fresh interstitial
 * whenever none is loaded or loading.
 */
package com.gardaria.nepalistatus.activity

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.ashokvarma.bottomnavigation.BottomNavigationBar
import com.ashokvarma.bottomnavigation.BottomNavigationItem
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.gardaria.nepalistatus.R
import com.gardaria.nepalistatus.fragment.DownloadFragment
import com.gardaria.nepalistatus.fragment.LatestFragment
import com.gardaria.nepalistatus.fragment.PopularFragment
import com.gardaria.nepalistatus.utils.AppConfig
import com.gardaria.nepalistatus.utils.MyApplication
import com.gardaria.nepalistatus.utils.PrefsManager
import com.startapp.android.publish.adsCommon.Ad
import com.startapp.android.publish.adsCommon.StartAppAd
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener

class VideoStatusActivity : AppCompatActivity(), BottomNavigationBar.OnTabSelectedListener {
    private var bottomNavigationBar: BottomNavigationBar? = null
    private var context: Context? = null
    private var settings: PrefsManager? = null
    private var interstitialAd: InterstitialAd? = null
    private var adRequest: AdRequest? = null
    /**
     * Menu choice waiting on an ad: 1 opens the video search screen, 2 the privacy policy, and any
     * other value opens nothing when the ad ends. It is kept in a field because the interstitial's
     * onAdClosed runs later and reads it back through getSelectedOption.
     */
    private var selectedOption = 0

    /**
     * Positions follow the order items are added in onCreate: 0 Latest, 1 Popular, 2 Download.
     * Each tap builds a new fragment, so the replaced one is dropped rather than reused.
     */
    override fun onTabSelected(position: Int) {
        when (position) {
            0 -> {
                this.supportActionBar!!.title = this.resources.getString(R.string.latest_vs)
                val fragment0 = LatestFragment()
                this.supportFragmentManager.beginTransaction().replace(R.id.MainFrame, fragment0).commit()
            }
            1 -> {
                this.supportActionBar!!.title = this.resources.getString(R.string.popupar_vs)
                val fragment = PopularFragment()
                this.supportFragmentManager.beginTransaction().replace(R.id.MainFrame, fragment).commit()
            }
            2 -> {
                this.supportActionBar!!.title = this.resources.getString(R.string.my_download)
                val fragment2 = DownloadFragment()
                this.supportFragmentManager.beginTransaction().replace(R.id.MainFrame, fragment2).commit()
            }
        }
    }

    override fun onTabUnselected(position: Int) {
    }

    /**
     * Left empty, so tapping the current tab keeps the existing fragment instead of reloading it.
     */
    override fun onTabReselected(position: Int) {
    }

    fun getSelectedOption(): Int {
        return this.selectedOption
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_video_status)
        this.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        this.supportActionBar!!.title = "Video Status"
        this.context = this
        // If getOrCreate yields null, loadPrefs is skipped and settings stays null.
        this.settings = PrefsManager.getOrCreate(context!!)?.apply { this.loadPrefs() }
        // Ads are set up before the menu exists, because showAdAndOpen and onResume dereference
        // interstitialAd with !!.
        this.initAds()
        this.bottomNavigationBar = findViewById(R.id.bottom_navigation_bar)
        val latestItem = BottomNavigationItem(R.drawable.home, this.resources.getString(R.string.latest)).setActiveColorResource(R.color.colorPrimary)
        val popularItem = BottomNavigationItem(R.drawable.fire, this.resources.getString(R.string.popupar)).setActiveColorResource(R.color.colorPrimary)
        val downloadItem = BottomNavigationItem(
            R.drawable.ic_file_download_black_24dp,
            this.resources.getString(R.string.download)
        ).setActiveColorResource(R.color.colorPrimary)
        bottomNavigationBar?.addItem(latestItem)
        bottomNavigationBar?.addItem(popularItem)
        bottomNavigationBar?.addItem(downloadItem)
        // Position 0 is selected before initialise so the highlighted tab agrees with the Latest
        // fragment committed just below.
        bottomNavigationBar?.setFirstSelectedPosition(0)
        bottomNavigationBar?.initialise()
        val fragment = LatestFragment()
        this.supportFragmentManager.beginTransaction().replace(R.id.MainFrame, fragment).commit()
        // The listener is attached last, so the first Latest screen comes from the manual commit
        // above and onTabSelected handles later taps.
        bottomNavigationBar?.setTabSelectedListener(this)
    }

    override fun onResume() {
        super.onResume()
        try {
            // A shown interstitial is no longer loaded, so coming back here, for example from the
            // search or privacy screen, requests a new one. The isLoading check avoids a second
            // request while one is in flight. Any exception is swallowed and leaves the ad as it
            // was.
            if (!interstitialAd!!.isLoaded && !interstitialAd!!.isLoading) {
                interstitialAd?.loadAd(this.adRequest)
            }
        } catch (e: Exception) {
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.privacy -> {
                this.selectedOption = 2
                this.showAdAndOpen(this.selectedOption)
                true
            }
            R.id.searchvideo -> {
                this.selectedOption = 1
                this.showAdAndOpen(this.selectedOption)
                true
            }
            R.id.rateus -> {
                val goMarket = Intent("android.intent.action.VIEW")
                goMarket.data = Uri.parse("market://details?id=" + this.packageName)
                try {
                    this.startActivity(goMarket)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(applicationContext, "Play Store Not Installed", Toast.LENGTH_SHORT).show()
                }
                true
            }
            android.R.id.home -> {
                // The up arrow enabled in onCreate behaves like the back button.
                this.onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val menuInflater = this.menuInflater
        menuInflater.inflate(R.menu.menu2, menu)
        return true
    }

    private fun initAds() {
        // The interstitial is built on the application instance rather than on this activity.
        this.interstitialAd = InterstitialAd(MyApplication.instance).apply {
            this.setAdUnitId(AppConfig.interstitialAdId)
        }
        this.adRequest = AdRequest.Builder().build()
        interstitialAd?.setAdListener(object : AdListener() {
            override fun onAdLoaded() {}

            override fun onAdClosed() {
                // Reads selectedOption when the ad closes, so the last menu choice sets the
                // destination: 1 opens search, 2 opens privacy, anything else opens nothing.
                if (getSelectedOption() != 1) {
                    if (getSelectedOption() == 2) {
                        this@VideoStatusActivity.startActivity(
                            Intent(
                                this@VideoStatusActivity,
                                PrivacyPolicyActivity::class.java
                            )
                        )
                    }
                } else {
                    this@VideoStatusActivity.startActivity(
                        Intent(
                            this@VideoStatusActivity,
                            SearchVideoActivity::class.java
                        )
                    )
                }
            }
        })
        // The first load starts at once, so an ad may be ready by the time a menu item is tapped.
        interstitialAd?.loadAd(this.adRequest)
    }

    private fun showAdAndOpen(b: Int) {
        // If this branch is taken, navigation happens later in the interstitial listener's
        // onAdClosed(). Otherwise the StartAppAd callbacks below handle it.
        if (interstitialAd!!.isLoaded) {
            interstitialAd!!.show()
        } else {
            // b carries the same option as selectedOption. Both the hidden and the not-displayed
            // callbacks navigate, so the user reaches the screen whether or not the StartApp ad
            // appears.
            StartAppAd(this.context).showAd(object : AdDisplayListener {
                override fun adHidden(ad: Ad) {
                    if (b != 1) {
                        if (b == 2) {
                            startActivity(
                                Intent(
                                    this@VideoStatusActivity,
                                    PrivacyPolicyActivity::class.java
                                )
                            )
                        }
                    } else {
                        startActivity(
                            Intent(
                                this@VideoStatusActivity,
                                SearchVideoActivity::class.java
                            )
                        )
                    }
                }

                override fun adDisplayed(ad: Ad) {}

                override fun adClicked(ad: Ad) {}

                override fun adNotDisplayed(ad: Ad) {
                    if (b != 1) {
                        if (b == 2) {
                            startActivity(
                                Intent(
                                    this@VideoStatusActivity,
                                    PrivacyPolicyActivity::class.java
                                )
                            )
                        }
                    } else {
                        startActivity(
                            Intent(
                                this@VideoStatusActivity,
                                SearchVideoActivity::class.java
                            )
                        )
                    }
                }
            })
        }
    }
}
