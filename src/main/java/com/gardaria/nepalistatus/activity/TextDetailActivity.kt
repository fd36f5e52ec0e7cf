/*
 * Shows the shared AppConfig.instance.categories list as swipeable pages, starting at the index
 * from the "pos" extra, and lets the user copy or share the text of the page on screen. onCreate
 * wires the pager, the five buttons and an optional banner. onPageSelected keeps currentPosition
 * in step with the pager, and onClick reads that index to pick the text. The list is read from
 * AppConfig on every use, so it must still hold the entries the caller indexed when it built the
 * extra.
 */
package com.gardaria.nepalistatus.activity

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.gardaria.nepalistatus.R
import com.gardaria.nepalistatus.adapter.TextPagerAdapter
import com.gardaria.nepalistatus.utils.AppConfig

/**
 * Implements both listeners itself, so one onClick serves all five buttons by view id and the page
 * callbacks update this object's fields directly.
 */
class TextDetailActivity : AppCompatActivity(), View.OnClickListener, ViewPager.OnPageChangeListener {
    private var pager: ViewPager? = null
    private var adapter: TextPagerAdapter? = null

    private var adLayout: LinearLayout? = null
    private var buttonLayout: LinearLayout? = null
    private var copyButton: ImageView? = null
    private var whatsappButton: ImageView? = null
    private var instaButton: ImageView? = null
    private var facebookButton: ImageView? = null
    private var moreButton: ImageView? = null

    /**
     * Read only in onCreate to choose the first page.
     */
    private var initialPosition = 0
    /**
     * Index into AppConfig.instance.categories that every copy and share action uses; it starts at
     * initialPosition and then follows each page selection.
     */
    private var currentPosition = 0

    private var appContext: Context? = null

    /**
     * Every branch sends the name of categories[currentPosition]. A null view or an unmatched id
     * falls through the when and does nothing.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.btnCopy -> {
                // The nullable cast means a missing service only skips setting the clip, while the
                // toast below still shows.
                val clipboard: ClipboardManager? = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
                val clip = ClipData.newPlainText("text", AppConfig.instance.categories[currentPosition].name)
                clipboard?.setPrimaryClip(clip)
                Toast.makeText(this, "Text Copied", Toast.LENGTH_SHORT).show()
            }
            R.id.btnWhatsapp -> {
                val sendIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    // setPackage limits the send to one app. If that app is absent, startActivity
                    // throws ActivityNotFoundException, which the catch turns into a toast instead
                    // of a crash.
                    setPackage("com.whatsapp")
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, AppConfig.instance.categories[currentPosition].name)
                }
                try {
                    startActivity(sendIntent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(applicationContext, "Whatsapp have not been installed.", Toast.LENGTH_SHORT)
                            .show()
                }

            }
            R.id.btnInsta -> {
                val shareIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    // Same pattern as the branch above, with a different target package and its
                    // own toast.
                    setPackage("com.instagram.android")
                    putExtra(Intent.EXTRA_TEXT, AppConfig.instance.categories[currentPosition].name)
                    type = "text/plain"
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                try {
                    startActivity(shareIntent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(applicationContext, "Instagram Not Installed", Toast.LENGTH_SHORT).show()
                }

            }
            R.id.btnFb -> {
                val sendIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    setPackage("com.facebook.katana")
                    putExtra(Intent.EXTRA_TEXT, AppConfig.instance.categories[currentPosition].name)
                    type = "text/plain"
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                try {
                    startActivity(sendIntent)

                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(applicationContext, "Facebook Not Installed", Toast.LENGTH_SHORT).show()
                }

            }
            R.id.btnMore -> {
                val sharingIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, AppConfig.instance.categories[currentPosition].name)
                }
                // With no package set, the chooser lists any app that accepts text/plain.
                startActivity(Intent.createChooser(sharingIntent, "Share Text"))
            }
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    /**
     * Runs on every page change after the listener is added, so the share buttons always act on
     * the page now shown.
     */
    override fun onPageSelected(position: Int) {
        currentPosition = position
        // Pages with sort order 2 are ad slots, so the share buttons are hidden there
        if (AppConfig.instance.categories[currentPosition].sortOrder == 2) {
            buttonLayout?.visibility = View.GONE
        } else {
            buttonLayout?.visibility = View.VISIBLE
        }
    }

    override fun onPageScrollStateChanged(state: Int) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_text_detail)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = "Text Status"

        appContext = this

        // Falls back to the first page when the extra is missing.
        initialPosition = intent.getIntExtra("pos", 0)
        currentPosition = initialPosition

        copyButton = findViewById(R.id.btnCopy)
        whatsappButton = findViewById(R.id.btnWhatsapp)
        instaButton = findViewById(R.id.btnInsta)
        facebookButton = findViewById(R.id.btnFb)
        moreButton = findViewById(R.id.btnMore)
        buttonLayout = findViewById(R.id.layoutButton)

        adLayout = findViewById(R.id.layoutAdv)

        pager = findViewById(R.id.pager)

        val list = AppConfig.instance.categories
        // appContext was set to this a few lines above, so the !! cannot fail here.
        adapter = TextPagerAdapter(appContext!!, list)

        pager?.adapter = adapter
        // Set after the adapter so the pager has pages to jump to. The listener is added only
        // afterwards, so this starting page does not pass through onPageSelected, and the button
        // row keeps its layout visibility until the first page change.
        pager?.currentItem = initialPosition
        pager?.addOnPageChangeListener(this)

        copyButton?.setOnClickListener(this)
        whatsappButton?.setOnClickListener(this)
        instaButton?.setOnClickListener(this)
        facebookButton?.setOnClickListener(this)
        moreButton?.setOnClickListener(this)

        // The banner is built only when online. removeAllViews clears anything already in
        // layoutAdv before the new AdView goes in.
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

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The action bar up arrow behaves like the back button and returns true to mark
                // the item as handled.
                onBackPressed()
                true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }
}
