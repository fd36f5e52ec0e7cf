/*
 * Shows the items of the shared AppConfig.texts list in a swipeable pager, opening at the index
 * passed in the "pos" extra, with a banner ad when the device is online. The share and download
 * button handlers load the current item's text through Glide as an image URL. They store the
 * bitmap in the bitmap field and then call shareTo or saveImage, which both compress that field to
 * JPEG and write it into a folder on external storage. A progress dialog is shown when a button is
 * pressed and dismissed by whichever path ends the work. Swiping updates currentPosition, the
 * index every button reads, and hides the buttons on ad placeholder pages.
 */
package com.gardaria.nepalistatus.activity

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Environment
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.gardaria.nepalistatus.R
import com.gardaria.nepalistatus.adapter.NativeAdPagerAdapter
import com.gardaria.nepalistatus.utils.AppConfig
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

class ImageDetailActivity : AppCompatActivity(), ViewPager.OnPageChangeListener {

    private var pager: ViewPager? = null
    private var adapter: NativeAdPagerAdapter? = null
    private var adLayout: LinearLayout? = null
    private var buttonLayout: LinearLayout? = null
    /**
     * Index received from the launching screen; it only sets the first page, while currentPosition
     * follows later swipes.
     */
    private var position: Int = 0
    /**
     * Index of the page now shown; every button handler reads AppConfig.texts at this index, so it
     * must stay in step with the pager.
     */
    private var currentPosition: Int = 0
    private var progressDialog: ProgressDialog? = null
    /**
     * Filled by setBitmap from a Glide callback just before shareTo or saveImage reads it; it
     * keeps the last image loaded until the next one replaces it.
     */
    private var bitmap: Bitmap? = null
    /**
     * Assigned in onCreate; as a lateinit property, any read before that throws.
     */
    private lateinit var context: Context

    /**
     * Called by the pager when a page becomes selected; type code 2 is what loadImages in the list
     * screen gives ad placeholders, while images get 1.
     */
    override fun onPageSelected(position: Int) {
        this.currentPosition = position
        // Ad pages have no share buttons
        if (AppConfig.texts[currentPosition].position == 2) {
            if (buttonLayout != null) buttonLayout!!.visibility = View.GONE
        } else {
            if (buttonLayout != null) buttonLayout!!.visibility = View.VISIBLE
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageScrollStateChanged(state: Int) {
    }

    /**
     * Called from the Glide callbacks so the bitmap is in place before shareTo or saveImage
     * compresses it.
     */
    fun setBitmap(bitmap: Bitmap) {
        this.bitmap = bitmap
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_detail)

        // The up arrow this enables is handled in onOptionsItemSelected.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = "Image Status"
        context = this

        // A missing extra gives 0, which opens the first page.
        position = intent.getIntExtra("pos", 0)
        currentPosition = position
        pager = findViewById(R.id.pager)
        adLayout = findViewById(R.id.layoutAdv)
        buttonLayout = findViewById(R.id.layoutButton)

        progressDialog = ProgressDialog(context)
        progressDialog?.setMessage("Please Wait..")
        progressDialog?.setCancelable(false)

        adapter = NativeAdPagerAdapter(context, AppConfig.texts)
        pager?.adapter = adapter
        // Set before the listener is added, so this first jump does not go through onPageSelected.
        pager?.currentItem = position
        pager?.addOnPageChangeListener(this)

        // The banner is added only when AppConfig.isOnline reports a connection; offline the ad
        // layout keeps whatever the layout file put in it.
        if (AppConfig.isOnline(context)) {
            // Cleared first so the layout holds only this one banner.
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

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Returning true marks the up press as handled after going back the same way as
                // the system back key.
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Each button handler shows the dialog and then loads the current item as a bitmap. The dialog
     * is dismissed at the end of shareTo or saveImage, which run from onResourceReady, or in
     * onLoadFailed when the image can't be loaded.
     */
    fun whatsapp(v: View) {
        if (progressDialog != null) progressDialog!!.show()
        // The load source is read from currentPosition when the request is made. Glide calls back
        // later on the main thread, so a swipe during loading does not change which image is used.
        Glide
            .with(context)
            .asBitmap()
            .load(AppConfig.texts[currentPosition].text)
            .into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    setBitmap(resource)
                    // The type string picks the target app in shareTo's when.
                    shareTo("whatsapp")
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    progressDialog?.dismiss()
                }
            })
    }

    fun fb(v: View) {
        if (progressDialog != null) progressDialog!!.show()
        Glide
            .with(context)
            .asBitmap()
            .load(AppConfig.texts[currentPosition].text)
            .into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    setBitmap(resource)
                    // "fb" matches no named branch in shareTo and so takes its else branch.
                    shareTo("fb")
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    progressDialog?.dismiss()
                }
            })
    }

    fun insta(v: View) {
        if (progressDialog != null) progressDialog!!.show()
        Glide
            .with(context)
            .asBitmap()
            .load(AppConfig.texts[currentPosition].text)
            .into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    setBitmap(resource)
                    shareTo("insta")
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    progressDialog?.dismiss()
                }
            })
    }

    fun download(v: View) {
        if (progressDialog != null) progressDialog!!.show()
        Glide
            .with(context)
            .asBitmap()
            .load(AppConfig.texts[currentPosition].text)
            .into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    setBitmap(resource)
                    // Saves without sharing; saveImage dismisses the dialog when it is done.
                    saveImage()
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    progressDialog?.dismiss()
                }
            })
    }

    /**
     * Writes the stored bitmap as a JPEG at quality 100 into the status folder. The file name is
     * the folder name plus the current time in milliseconds, e.g. folder name "S" at 1700000000000
     * gives S1700000000000.jpg. A toast reports success or failure either way.
     */
    fun saveImage() {
        val bytes = ByteArrayOutputStream()
        // When bitmap is null nothing is compressed and the byte stream stays empty.
        bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, bytes)

        // The folder sits directly under the external storage root, named by
        // AppConfig.statusFolderName.
        val wallpaperDirectory = File(Environment.getExternalStorageDirectory().toString() + "/" + AppConfig.statusFolderName + "/")

        // mkdir creates only this last level. If the folder is still missing, createNewFile throws
        // and the catch below says the image was not saved.
        if (!wallpaperDirectory.isDirectory) {
            wallpaperDirectory.mkdir()
        }

        try {
            val f = File(wallpaperDirectory.absolutePath.toString(), AppConfig.statusFolderName + System.currentTimeMillis() + ".jpg")
            f.createNewFile()
            val fo = FileOutputStream(f)
            fo.write(bytes.toByteArray())
            fo.close()
            Toast.makeText(applicationContext, "Image saved successfully", Toast.LENGTH_LONG).show()
        } catch (e1: Exception) {
            e1.printStackTrace()
            Toast.makeText(applicationContext, "Image could not be saved.", Toast.LENGTH_LONG).show()
        }

        // Closes the dialog opened by download.
        if (progressDialog?.isShowing()!!) {
            if (progressDialog != null) progressDialog!!.dismiss()
        }
    }

    /**
     * Writes the stored bitmap the same way saveImage does, then sends that file to one app chosen
     * by type. "whatsapp" and "insta" have their own branches, and any other value takes the else
     * branch. The file stays in the folder after sharing.
     */
    fun shareTo(type: String) {
        val bytes = ByteArrayOutputStream()
        bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, bytes)

        val wallpaperDirectory = File(Environment.getExternalStorageDirectory().toString() + "/" + AppConfig.statusFolderName + "/")

        if (!wallpaperDirectory.isDirectory) {
            wallpaperDirectory.mkdir()
        }

        // Declared outside the try because the share intent below sends this file. When writing
        // fails, nothing is sent.
        val f = File(wallpaperDirectory.absolutePath.toString(), AppConfig.statusFolderName + System.currentTimeMillis() + ".jpg")
        try {
            f.createNewFile()
            val fo = FileOutputStream(f)
            fo.write(bytes.toByteArray())
            fo.close()
        } catch (e1: Exception) {
            e1.printStackTrace()
            Toast.makeText(applicationContext, "Image could not be saved.", Toast.LENGTH_LONG).show()
            progressDialog?.dismiss()
            return
        }

        when (type) {
            "whatsapp" -> {
                // FileProvider turns the file into a content URI under the authority named by the
                // string resource. The file's folder must be covered by that provider's configured
                // paths, or getUriForFile throws.
                val imageUri = FileProvider.getUriForFile(context, getString(R.string.file_provider_authority), f)

                val shareIntent = Intent(Intent.ACTION_SEND)
                // setPackage limits the intent to this one app, so no chooser appears. If that app
                // is not installed, startActivity throws ActivityNotFoundException, which is
                // caught below.
                shareIntent.setPackage("com.whatsapp")
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri)
                shareIntent.type = "image/jpeg"
                // Grants the receiving app temporary read access to the content URI.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                try {
                    startActivity(shareIntent)

                } catch (ex: android.content.ActivityNotFoundException) {
                    Toast.makeText(applicationContext, "Whatsapp have not been installed.", Toast.LENGTH_SHORT).show()
                }
            }
            "insta" -> {

                val imageUri = FileProvider.getUriForFile(context, getString(R.string.file_provider_authority), f)

                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.setPackage("com.instagram.android")
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri)
                shareIntent.type = "image/jpeg"
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                try {
                    startActivity(shareIntent)

                } catch (ex: android.content.ActivityNotFoundException) {
                    Toast.makeText(applicationContext, "Instagram have not been installed.", Toast.LENGTH_SHORT).show()
                }
            }
            else -> {
                val imageUri = FileProvider.getUriForFile(context, getString(R.string.file_provider_authority), f)

                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.setPackage("com.facebook.katana")
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri)
                shareIntent.type = "image/jpeg"
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                try {
                    startActivity(shareIntent)

                } catch (ex: android.content.ActivityNotFoundException) {
                    Toast.makeText(applicationContext, "Facebook have not been installed.", Toast.LENGTH_SHORT).show()
                }
            }
        }
        // Reached after every branch, whether the target activity started or the app was missing.
        if (progressDialog?.isShowing()!!) {
            if (progressDialog != null) progressDialog!!.dismiss()
        }
    }
}
