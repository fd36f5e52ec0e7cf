/*
 * Starts the app: sets up crash reporting and the ad SDKs, reads the API base from native code,
 * and makes sure AppConfig.token holds today's token. The token comes from prefs when it was saved
 * today. Otherwise it comes from a one-time read of the Firebase "users" node, which also saves it
 * with today's date. Every path then checks the three permissions, asks for them if any is
 * missing, and reaches showAdThenHome, which shows a StartApp ad and opens HomeActivity.
 */
package com.gardaria.nepalistatus.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.view.Window
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.crashlytics.android.Crashlytics
import com.google.android.gms.ads.MobileAds
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.gardaria.nepalistatus.R
import com.gardaria.nepalistatus.utils.AppConfig
import com.gardaria.nepalistatus.utils.PrefsManager
import com.startapp.android.publish.adsCommon.Ad
import com.startapp.android.publish.adsCommon.StartAppAd
import com.startapp.android.publish.adsCommon.StartAppSDK
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener

import io.fabric.sdk.android.Fabric

import java.text.SimpleDateFormat
import java.util.Date

class SplashActivity : AppCompatActivity() {
    /**
     * Request code of both permission requests, the only one that onRequestPermissionsResult
     * handles.
     */
    private val PERMISSIONS = 111

    private var permissions: Array<String>? = null
    var context: Context? = null
        private set
    var prefs: PrefsManager? = null
        private set
    private var database: FirebaseDatabase? = null
    private var usersRef: DatabaseReference? = null
    var currentDate: String? = null
        private set

    external fun stringFromJNI(): String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContentView, or the window feature request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        context = this
        Fabric.with(context, Crashlytics())
        val activity: Activity = this
        StartAppSDK.init(activity, "YOUR_STARTAPP_APP_ID", false)
        // Turns off StartApp's own splash, so the only ad here is the one in showAdThenHome.
        StartAppAd.disableSplash()
        setContentView(R.layout.activity_splash)

        // Base of every request URL (apiBase plus an endpoint). It is set here, before any
        // other screen builds a URL, and needs native-lib from the companion init.
        AppConfig.apiBase = stringFromJNI()

        MobileAds.initialize(context, AppConfig.adAppId)
        prefs = PrefsManager.accessor.getOrCreate(context!!)
        prefs?.loadPrefs()
        database = FirebaseDatabase.getInstance()
        usersRef = database?.getReference("users")
        permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_NETWORK_STATE)
        // Formatted day-first with a four-digit year. This string is compared with the stored date
        // and saved as the token's date.
        currentDate = SimpleDateFormat("dd/MM/yyyy").format(Date())
        // The stored token is reused only on the day it was fetched
        val lastDate = prefs?.getString(PrefsManager.accessor.dateKey, "01/01/2000")
        if (lastDate?.equals(currentDate)!!) {
            // Falls back to a fixed default when no token is stored.
            AppConfig.token = prefs?.getString(PrefsManager.accessor.tokenKey, "tokan")!!
            if (checkPermissions()) {
                showAdThenHome()
            } else {
                ActivityCompat.requestPermissions(activity, permissions!!, PERMISSIONS)
            }
        } else {
            fetchTokenFromDatabase()
        }
    }

    private fun fetchTokenFromDatabase() {
        // A single-value listener reads the node once and is then removed, so later changes to the
        // node do not rerun this.
        usersRef?.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Keeps the value's string form minus its first seven characters and its last one.
                // For example, a 20-character string yields characters 7 through 18, twelve in
                // all.
                AppConfig.token = dataSnapshot.value.toString().subSequence(7, dataSnapshot.value.toString().length - 1).toString()
                prefs?.putString(PrefsManager.accessor.tokenKey, dataSnapshot.value.toString().subSequence(7, dataSnapshot.value.toString().length - 1).toString())
                // Saving the date makes later launches on the same day skip this read.
                prefs?.putString(PrefsManager.accessor.dateKey, currentDate!!)
                if (checkPermissions()) {
                    showAdThenHome()
                } else {
                    val activity: Activity = this@SplashActivity
                    ActivityCompat.requestPermissions(activity, permissions!!, PERMISSIONS)
                }
            }

            // Without today's token the app still goes on, as it does once the token is read.
            override fun onCancelled(error: DatabaseError) {
                if (checkPermissions()) {
                    showAdThenHome()
                } else {
                    ActivityCompat.requestPermissions(this@SplashActivity, permissions!!, PERMISSIONS)
                }
            }
        })
    }

    private fun checkPermissions(): Boolean {
        // Returns false at the first permission not granted, so all three must be held.
        for (permission in permissions!!) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == PERMISSIONS) {
            // The grant results are not read, so the app moves on whether the user allowed or
            // denied.
            showAdThenHome()
        }
    }

    private fun showAdThenHome() {
        // Waits 500 ms on the calling thread's looper before showing the ad.
        Handler().postDelayed({
            val splashAd = StartAppAd(context)
            // Both hidden and not-displayed open HomeActivity and finish the splash, so Back
            // cannot return here. The display and click callbacks do nothing.
            splashAd.showAd(object : AdDisplayListener {

                override fun adHidden(ad: Ad?) {
                    val intent = Intent(this@SplashActivity, HomeActivity::class.java)
                    startActivity(intent)
                    finish()
                }

                override fun adDisplayed(ad: Ad?) {

                }

                override fun adClicked(ad: Ad?) {

                }

                override fun adNotDisplayed(ad: Ad?) {
                    val intent = Intent(this@SplashActivity, HomeActivity::class.java)
                    startActivity(intent)
                    finish()
                }
            })
        }, 500)
    }

    /**
     * Left empty, so Back does nothing while the splash waits on the token, the permissions or the
     * ad.
     */
    override fun onBackPressed() {

    }

    companion object {

        /**
         * Runs when the class is loaded, before onCreate can call stringFromJNI.
         */
        init {
            System.loadLibrary("native-lib")
        }
    }
}
