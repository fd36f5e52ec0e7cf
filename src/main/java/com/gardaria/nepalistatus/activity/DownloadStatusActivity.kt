/*
 * Plays a saved video passed in through the "name" and "url" extras, shows a banner ad when
 * online, and lets the user share or delete that file. onCreate reads both extras into videoName
 * and videoUrl, and every later handler depends on them. Each share handler turns the path into a
 * content URI through FileProvider with a read grant, and most of them aim at one fixed app
 * package, showing a toast when that app is missing. The options menu deletes the file after the
 * user confirms and then closes the screen.
 */
package com.gardaria.nepalistatus.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.devbrackets.android.exomedia.listener.OnPreparedListener
import com.devbrackets.android.exomedia.ui.widget.VideoView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.gardaria.nepalistatus.R
import com.gardaria.nepalistatus.utils.AppConfig

import java.io.File

class DownloadStatusActivity : AppCompatActivity() {
    /**
     * Shown as the action bar title; it stays null when the "name" extra is absent.
     */
    private var videoName: String? = null
    private var videoUrl: String? = null
    private var context: Context? = null
    private var adContainer: LinearLayout? = null
    private var videoView: VideoView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_download_status)
        context = this
        videoName = intent.getStringExtra("name")
        // Either extra may be null. videoUrl is parsed as a URI for playback, and it is used as a
        // plain file path for sharing (through the FileProvider) and deletion.
        videoUrl = intent.getStringExtra("url")

        // supportActionBar!! throws if the activity's theme provides no action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = videoName

        adContainer = findViewById(R.id.layoutAdv)
        videoView = findViewById(R.id.VideoView)
        // Any exception from parsing or setMedia is swallowed, so a bad or missing path leaves the
        // player without media instead of closing the screen.
        try {
            val myVideoUri = Uri.parse(videoUrl)
            videoView?.setMedia(myVideoUri)
        } catch (e: Exception) {
        }
        // Playback starts as soon as the player reports the media prepared, so the user never has
        // to press play.
        videoView?.setOnPreparedListener(object : OnPreparedListener {
            override fun onPrepared() {
                videoView?.start()
            }
        })

        // The banner is built in code and added only when AppConfig reports a connection;
        // removeAllViews first keeps the container to a single banner, and SMART_BANNER sizes it
        // to the screen width.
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

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // app icon in action bar clicked; go back.
                onBackPressed()
                return true
            }
            // The handler returns true at once, so the item counts as consumed before the user
            // answers the dialog.
            R.id.delet -> {
                val alertDialogBuilder = AlertDialog.Builder(this)
                alertDialogBuilder.setMessage("Are you sure you want to delete this video ?")

                alertDialogBuilder.setTitle(resources.getString(R.string.app_name))

                alertDialogBuilder.setPositiveButton("Ok") { arg0, arg1 ->
                    val file = File(videoUrl!!)
                    // The result of delete is ignored, so the screen finishes whether or not the
                    // file was actually removed.
                    file.delete()
                    finish()
                }
                alertDialogBuilder.setNegativeButton("Cancel", NoOpClickListener)
                alertDialogBuilder.show()

                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * menu1 supplies the delete item that onOptionsItemSelected handles.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu1, menu)
        return true
    }

    fun whatsapp(v: View) {
        // getUriForFile throws IllegalArgumentException when the path is not under a root
        // configured for this authority, and videoUrl!! throws when the extra was absent.
        val uri = FileProvider.getUriForFile(this, getString(R.string.file_provider_authority), File(videoUrl!!))
        val share = Intent()
        share.action = Intent.ACTION_SEND
        share.setPackage("com.whatsapp")
        share.putExtra(Intent.EXTRA_STREAM, uri)
        share.type = "image/jpeg"
        // The read grant lets the receiving app open the content URI without any storage
        // permission of its own.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // setPackage limits the intent to one app, so ActivityNotFoundException means that app is
        // not installed.
        try {
            startActivity(share)
        } catch (ex: android.content.ActivityNotFoundException) {
            Toast.makeText(applicationContext, "Whatsapp have not been installed.", Toast.LENGTH_SHORT).show()
        }
    }

    fun fb(v: View) {
        val uri = FileProvider.getUriForFile(this, getString(R.string.file_provider_authority), File(videoUrl!!))
        val facebookIntent = Intent()
        facebookIntent.action = Intent.ACTION_SEND
        facebookIntent.setPackage("com.facebook.katana")
        // An empty EXTRA_TEXT is sent with the stream, so the video goes out with no caption text.
        facebookIntent.putExtra(Intent.EXTRA_TEXT, "")
        facebookIntent.putExtra(Intent.EXTRA_STREAM, uri)
        facebookIntent.type = "video/mp4"
        facebookIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            startActivity(facebookIntent)
        } catch (e: android.content.ActivityNotFoundException) {
            Toast.makeText(applicationContext, "Facebook Not Installed", Toast.LENGTH_SHORT).show()
        }

    }

    fun insta(v: View) {
        val uri = FileProvider.getUriForFile(this, getString(R.string.file_provider_authority), File(videoUrl!!))
        val instagramIntent = Intent()
        instagramIntent.action = Intent.ACTION_SEND
        instagramIntent.setPackage("com.instagram.android")
        instagramIntent.putExtra(Intent.EXTRA_TEXT, "")
        instagramIntent.putExtra(Intent.EXTRA_STREAM, uri)
        instagramIntent.type = "video/mp4"
        instagramIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            startActivity(instagramIntent)
        } catch (e: android.content.ActivityNotFoundException) {
            Toast.makeText(applicationContext, "Instagram Not Installed", Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * No package is set, so the system chooses among all ACTION_SEND handlers; when none exists,
     * the exception is caught and nothing is shown.
     */
    fun download(v: View) {
        val myUri = FileProvider.getUriForFile(this, getString(R.string.file_provider_authority), File(videoUrl!!))
        val downloadIntent = Intent(Intent.ACTION_SEND)
        downloadIntent.type = "image/*"
        downloadIntent.putExtra(Intent.EXTRA_STREAM, myUri)
        try {
            startActivity(downloadIntent)
        } catch (ex: android.content.ActivityNotFoundException) {

        }

    }
}
