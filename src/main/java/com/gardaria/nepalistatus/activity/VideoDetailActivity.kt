/*
 * Plays one video named by the launching intent, lists related videos, reports views and downloads
 * to the server, and saves the file through DownloadManager. onCreate reads the intent extras,
 * prepares the ads, posts a "view" action, starts playback and fetches the related list over
 * Volley. A download click either goes straight to the download or first shows an interstitial or
 * fallback ad, and every path ends in the same permission check before downloadFile. downloadFile
 * records the file name and download id. The receiver registered in onCreate uses both to hand the
 * finished file to a sharing intent, and onDestroy unregisters it.
 */
package com.gardaria.nepalistatus.activity

import android.Manifest
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.Volley
import com.devbrackets.android.exomedia.ui.widget.VideoView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.gardaria.nepalistatus.R
import com.gardaria.nepalistatus.adapter.VideoAdapter
import com.gardaria.nepalistatus.utils.AppConfig
import com.gardaria.nepalistatus.utils.JsonObjectRequest
import com.gardaria.nepalistatus.utils.MyApplication
import com.startapp.android.publish.adsCommon.Ad
import com.startapp.android.publish.adsCommon.StartAppAd
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener

import java.io.File
import java.util.ArrayList
import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

/**
 * Also acts as the click listener for the download button, so onClick sees only views this
 * activity registered.
 */
class VideoDetailActivity : AppCompatActivity(), View.OnClickListener {
    private var videoView: VideoView? = null
    private var relatedRecyclerView: RecyclerView? = null
    private var downloadButton: ImageView? = null
    /**
     * Filled from the related-videos response. It is rebuilt from scratch on every load.
     */
    private var relatedVideos: ArrayList<HashMap<String, String>>? = null
    private var adContainer: LinearLayout? = null
    private var downloadManager: DownloadManager? = null
    /**
     * Starts at 0 and is set to 1 before any download or permission request. Once it is 1, the
     * completion of downloadId takes the share branch.
     */
    var downloadState: Int = 0
    /**
     * The id DownloadManager gave the latest download from this screen. Completions of other
     * downloads are not shared.
     */
    private var downloadId: Long = -1
    private var downloadReceiver: BroadcastReceiver? = null
    /**
     * Set by each downloadFile call and read by the download receiver to rebuild the saved file's
     * path. Only the latest download's name is kept.
     */
    var fileName: String? = null
        private set
    /**
     * Taken from the "VideoLink" intent extra. It is both the player's source and the URL every
     * download path passes to downloadFile.
     */
    var videoLink: String? = null
        private set
    private var videoId: String? = null
    private var videoName: String? = null
    /**
     * Tags this screen's permission request, so onRequestPermissionsResult can tell its own
     * answers apart.
     */
    private val permissionRequestCode = 111
    private var permissions: Array<String>? = null
    /**
     * Holds this activity once onCreate has run. Every context!! below depends on that assignment.
     */
    var context: Context? = null
        private set
    /**
     * Created and loaded once in setupAds. Closing it resumes the download in onAdClosed.
     */
    private var interstitialAd: InterstitialAd? = null
    private var adRequest: AdRequest? = null

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow behaves like back. The report item opens ReportVideoActivity with this
        // video's id. Any other item goes to the superclass.
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }

            R.id.reporvideo -> {
                val intent = Intent(context, ReportVideoActivity::class.java)
                intent.putExtra("videoId", videoId)
                startActivity(intent)
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu, menu)
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_detail)

        // Must come before sendAction("view") and the other context!! calls, which would throw
        // while context is still null.
        context = this
        videoName = intent.getStringExtra("VideoName")
        videoLink = intent.getStringExtra("VideoLink")
        // sendAction uses videoId!!, so an intent without "videoId" makes the "view" report at the
        // next steps throw.
        videoId = intent.getStringExtra("videoId")

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = videoName
        // Runs before any click can happen, because the ad path in onClick reads interstitialAd!!
        // with no null check.
        setupAds()
        // Set before any click, because checkPermissions and the permission requests read
        // permissions!!. Every entry must be granted for a download to go ahead.
        permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE)
        sendAction("view")
        relatedRecyclerView = findViewById(R.id.relatedRecyclerView)
        videoView = findViewById(R.id.VideoView)
        adContainer = findViewById(R.id.layoutAdv)

        downloadButton = findViewById(R.id.imgDownload)
        downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Any exception from parsing the link or setting the media is swallowed, which leaves the
        // player without a source.
        try {
            val source = Uri.parse(videoLink)
            videoView?.setMedia(source)
        } catch (ignored: Exception) {
        }

        // Playback starts on its own as soon as the media is prepared.
        videoView?.setOnPreparedListener { videoView?.start() }
        downloadButton?.setOnClickListener(this)
        // The related videos scroll sideways in a single row.
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        relatedRecyclerView?.layoutManager = layoutManager
        relatedRecyclerView?.itemAnimator = DefaultItemAnimator()
        // The receiver shares only the completion of this screen's latest download, and is
        // unregistered in onDestroy.
        registerDownloadReceiver()
        loadRelatedVideos()
        // The banner loads only when AppConfig reports a connection. Clearing the container first
        // means it never holds more than one banner.
        if (AppConfig.isOnline(context!!)) {
            adContainer?.removeAllViews()

            val googleAdView = AdView(context)
            googleAdView.adSize = AdSize.SMART_BANNER
            googleAdView.adUnitId = AppConfig.nativeAdId

            adContainer?.addView(googleAdView)

            val request = AdRequest.Builder().build()
            googleAdView.loadAd(request)
        }
    }

    override fun onClick(view: View?) {
        if (view != null) {
            when (view.id) {
                // AppConfig.clickCounter alternates ad turns. At 2 it resets to 1 and an ad is
                // shown before the download. Otherwise it is incremented and the download starts
                // at once. Example: from 1, the first click makes it 2 and downloads directly; the
                // second click resets it to 1 and shows an ad.
                R.id.imgDownload ->
                    if (AppConfig.clickCounter == 2) {

                        AppConfig.clickCounter = 1

                        // setupAds has already assigned interstitialAd. An interstitial that has
                        // not finished loading sends the click to the fallback ad.
                        val isInterstitialLoaded = interstitialAd?.isLoaded!!

                        if (isInterstitialLoaded) {
                            interstitialAd?.show()
                        } else {

                            val startAppAd = StartAppAd(context)
                            startAppAd.showAd(object : AdDisplayListener {
                                // The download goes on whether the fallback ad was shown and then
                                // hidden, or never shown at all. Clicks and display events do
                                // nothing, so the download waits until the ad is gone.
                                override fun adHidden(ad: Ad) {
                                    downloadState = 1
                                    // Exceptions from the permission check or downloadFile are
                                    // swallowed. The "download" report below is still sent.
                                    try {
                                        if (checkPermissions()) {
                                            Toast.makeText(
                                                applicationContext,
                                                resources.getString(R.string.download_start),
                                                Toast.LENGTH_LONG
                                            ).show()
                                            downloadFile(videoLink!!)
                                        } else {
                                            ActivityCompat.requestPermissions(
                                                this@VideoDetailActivity,
                                                permissions!!,
                                                permissionRequestCode
                                            )
                                        }
                                    } catch (ignored: Exception) {
                                    }

                                    // Reported once per click, even when the download is waiting
                                    // on a permission answer. onRequestPermissionsResult does not
                                    // report it again.
                                    sendAction("download")
                                }

                                override fun adNotDisplayed(ad: Ad) {
                                    downloadState = 1
                                    try {
                                        if (checkPermissions()) {
                                            Toast.makeText(
                                                applicationContext,
                                                resources.getString(R.string.download_start),
                                                Toast.LENGTH_LONG
                                            ).show()
                                            downloadFile(videoLink!!)
                                        } else {
                                            ActivityCompat.requestPermissions(
                                                this@VideoDetailActivity,
                                                permissions!!,
                                                permissionRequestCode
                                            )
                                        }
                                    } catch (ignored: Exception) {
                                    }

                                    sendAction("download")
                                }

                                override fun adDisplayed(ad: Ad) {}

                                override fun adClicked(ad: Ad) {}
                            })
                        }
                    } else {
                        AppConfig.clickCounter++
                        downloadState = 1
                        // Same steps as the ad callbacks and onAdClosed: start at once if every
                        // permission is granted, otherwise ask for them and let
                        // onRequestPermissionsResult start the download.
                        try {
                            if (checkPermissions()) {
                                Toast.makeText(
                                    applicationContext,
                                    resources.getString(R.string.download_start),
                                    Toast.LENGTH_LONG
                                ).show()
                                downloadFile(videoLink!!)
                            } else {
                                ActivityCompat.requestPermissions(
                                    this,
                                    permissions!!,
                                    permissionRequestCode
                                )
                            }
                        } catch (ignored: Exception) {
                        }
                        sendAction("download")
                    }
            }
        }
    }

    private fun downloadFile(url: String) {
        // The folder is made under the external storage root. The receiver later looks for the
        // file at this root, the same folder name and fileName.
        val root = Environment.getExternalStorageDirectory()
        val newFilePath = "${root.path}/${AppConfig.videoFolderName}"
        val newFile = File(newFilePath)
        if (!newFile.exists()) {
            newFile.mkdirs()
        }

        // The name is the current time in milliseconds. For example, 12345 gives "12345.mp4", so
        // downloads in different milliseconds get different names.
        fileName = "${System.currentTimeMillis()}.mp4"
        fileName = fileName!!.replace(" ".toRegex(), "")
        val uri = Uri.parse(url)
        val request = DownloadManager.Request(uri)
        // Wi-Fi or mobile data may be used, but not while roaming.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
        request.setAllowedOverRoaming(false)
        request.setTitle(videoName)
        request.setDescription(videoName)
        // The same folder and name as the path built at 368. The receiver only finds the file if
        // the two match.
        request.setDestinationInExternalPublicDir("/${AppConfig.videoFolderName}", fileName)
        request.allowScanningByMediaScanner()
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)

        // The id is what the receiver compares against EXTRA_DOWNLOAD_ID. If downloadManager is
        // null, it stays -1, which is also the receiver's default when a broadcast has no id.
        downloadId = downloadManager?.enqueue(request) ?: -1

    }

    private fun loadRelatedVideos() {
        // POSTs the app's category name and token. Caching is off, so each time this screen opens
        // it fetches a fresh list.
        val request = object : JsonObjectRequest(Request.Method.POST, AppConfig.apiBase + AppConfig.randomVideoLimitEndpoint, object : HashMap<String, String>() {
            init {
                put("category_name", AppConfig.appName)
                put("secure_token_key", AppConfig.token)
            }
        }, Response.Listener<JSONObject> { response ->
            try {
                // A missing "data" key, or a missing field in any item, throws JSONException. It
                // is swallowed and the screen shows no related videos.
                val array = response.getJSONArray("data")

                relatedVideos = ArrayList()
                val n = array.length()
                for (i in 0 until n) {
                    val item = array.getJSONObject(i)

                    val videoDict = HashMap<String, String>()
                    // The server field video_name goes under "VideoLink" and video_disp_name under
                    // "VideoName". These keys match the intent extras this activity reads in
                    // onCreate.
                    videoDict["videoId"] = item.getString("video_id")
                    videoDict["VideoName"] = item.getString("video_disp_name")
                    videoDict["VideoImage"] = item.getString("video_thumbnail")
                    videoDict["VideoLink"] = item.getString("video_name")
                    videoDict["view"] = item.getString("user_view")
                    videoDict["download"] = item.getString("user_download")
                    relatedVideos?.add(videoDict)

                    // The adapter is attached only after the last item is parsed. With three items
                    // it is set at i = 2. An empty array, or a parse failure partway through,
                    // leaves the list with no adapter.
                    if (i == array.length() - 1) {
                        relatedRecyclerView?.adapter = VideoAdapter(context!!, relatedVideos!!)
                    }
                }
            } catch (ignored: JSONException) {
            }
        }, RelatedErrorListener()) {}
        request.setShouldCache(false)
        // Each call builds a new Volley request queue for this one request.
        Volley.newRequestQueue(context).add<JSONObject>(request)
    }

    private fun registerDownloadReceiver() {
        // Registered for this activity's whole lifetime. It hears every DOWNLOAD_COMPLETE
        // broadcast delivered to it, not only the ones for this screen.
        downloadReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A download started from this screen is shared to WhatsApp once it completes
                if (downloadState == 1 && intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == downloadId) {
                    val root = Environment.getExternalStorageDirectory()
                    val path = "${root.path}/${AppConfig.videoFolderName}/$fileName"
                    val file = File(path)
                    // If the file is not at the expected path, the completion passes without any
                    // message.
                    if (file.exists()) {
                        val uri: Uri
                        // Above Android 6.0 the file is shared as a FileProvider content URI. At
                        // 6.0 (SDK 23) and below, a plain file URI is used.
                        // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content
                        // URI.
                        uri = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                            // The qualified context is the activity's field, because the plain
                            // name here would be the receiver's own context parameter.
                            FileProvider.getUriForFile(this@VideoDetailActivity.context!!, getString(R.string.file_provider_authority), file)
                        } else {
                            Uri.parse(file.toURI().toString())
                        }

                        val intent1 = Intent()
                        intent1.action = Intent.ACTION_SEND
                        // The intent is limited to one package. If that package is not installed,
                        // ActivityNotFoundException is caught and a toast is shown instead.
                        intent1.setPackage("com.whatsapp")
                        intent1.putExtra(Intent.EXTRA_STREAM, uri)
                        intent1.type = "video/mp4"
                        intent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        try {
                            startActivity(intent1)
                        } catch (e: ActivityNotFoundException) {
                            Toast.makeText(applicationContext, "Whatsapp have not been installed.", Toast.LENGTH_SHORT).show()
                        }

                    }
                } else {
                    // Shown for any completion that does not match the latest download started
                    // from this screen, including every completion before downloadState is set.
                    Toast.makeText(applicationContext, "Download Completed.", Toast.LENGTH_LONG).show()
                }
            }
        }
        registerReceiver(downloadReceiver, IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"))
    }

    override fun onDestroy() {
        // Pairs with the registerReceiver call in onCreate. Unregistering before super.onDestroy
        // stops the receiver from reaching a destroyed activity.
        unregisterReceiver(downloadReceiver)
        super.onDestroy()
    }

    private fun checkPermissions(): Boolean {

        // Returns false at the first permission that is not granted. It returns true only when all
        // of them are granted.
        for (permission in permissions!!) {
            if (ContextCompat.checkSelfPermission(context!!, permission) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    /**
     * If any permission is still missing, the same request is made again, unless the user turned
     * it down for good, which would answer it again at once. sendAction is not repeated here,
     * because the click path already reported the download.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        // Answers to any other request code are ignored.
        if (requestCode == permissionRequestCode) {
            if (checkPermissions()) {

                Toast.makeText(applicationContext, "Download Started.", Toast.LENGTH_LONG).show()
                downloadFile(videoLink!!)
            } else if (this.permissions!!.any { ActivityCompat.shouldShowRequestPermissionRationale(this, it) }) {
                ActivityCompat.requestPermissions(this, this.permissions!!, permissionRequestCode)
            }
        }
    }

    private fun sendAction(status: String) {

        // While offline the report is dropped and never retried.
        if (AppConfig.isOnline(context!!)) {
            val action = AppConfig.apiBase + AppConfig.videoDownloadEndpoint
            val params = object : HashMap<String, String>() {
                init {
                    put("action_status", status)
                    put("video_id", videoId!!)
                    put("secure_token_key", AppConfig.token)
                }
            }
            // The same URL and map are passed twice: once as the values ActionRequest keeps, and
            // once as the request's own URL and POST body. Replies and errors are both ignored by
            // their listeners.
            val request = ActionRequest(
                action, params, Request.Method.POST, action,
                params, ActionResponseListener(), ActionErrorListener())
            request.setShouldCache(false)
            Volley.newRequestQueue(context).add<JSONObject>(request)
        }
    }

    private fun setupAds() {
        // The interstitial is built on the application instance, not this activity. It is loaded
        // once, at the end of this method.
        interstitialAd = InterstitialAd(MyApplication.instance)
        interstitialAd?.setAdUnitId(AppConfig.interstitialAdId)
        adRequest = AdRequest.Builder().build()
        interstitialAd?.setAdListener(object : AdListener() {
            // Closing the interstitial is the only point where the interstitial branch of onClick
            // goes on to the download.
            override fun onAdClosed() {

                downloadState = 1
                try {
                    if (checkPermissions()) {
                        Toast.makeText(
                            applicationContext,
                            resources.getString(R.string.download_start),
                            Toast.LENGTH_LONG
                        ).show()
                        downloadFile(videoLink!!)
                    } else {
                        ActivityCompat.requestPermissions(
                            this@VideoDetailActivity,
                            permissions!!,
                            permissionRequestCode
                        )
                    }
                } catch (ignored: Exception) {
                }

                // Runs whether or not the download started, just like the other click paths.
                sendAction("download")
            }

            override fun onAdLoaded() {}
        })
        interstitialAd?.loadAd(adRequest)
    }

}
