/*
 * Tests HomeActivity against the local backend. The tests cover its banner, the fetch of promoted
 * apps, and the disclaimer dialog with its stored acceptance. They also cover the buttons to each
 * screen and to sharing, the rate-us dialog counted across launches, and the missing banner when
 * offline.
 */
package com.gardaria.nepalistatus.activity

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.gardaria.nepalistatus.AppTest
import com.gardaria.nepalistatus.R
import com.gardaria.nepalistatus.utils.AppConfig
import com.gardaria.nepalistatus.utils.PrefsManager
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class HomeActivityTest : AppTest() {
    /**
     * This is the same shared preferences file PrefsManager uses, so the tests can preset and read
     * its keys directly.
     */
    private val prefs get() = app.getSharedPreferences(PrefsManager.prefName, Context.MODE_PRIVATE)

    /**
     * The cast is to a nullable type, so a launch that shows no dialog gives null rather than a
     * failed cast.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    private fun click(home: HomeActivity, label: Int): Intent {
        clickText(home, label)
        return nextStarted(home)
    }

    @Test
    fun homeFetchesPromotedAppsShowsTheDisclaimerAndOpensEachScreen() {
        val home = launch(HomeActivity::class.java)

        assertTrue(home.findViewById<LinearLayout>(R.id.layoutAdv).getChildAt(0) is AdView)
        waitFor("the promoted apps") { AppConfig.promotedApps.size == 3 }
        // The first entry is kept as a map of name, store_link and icon; the expected icon URL is
        // apiBase with /api/ replaced by /media/icon.png.
        assertEquals(mapOf("name" to "Nepali Calendar", "store_link" to "com.example.nepalicalendar",
            "icon" to server.apiBase().replace("/api/", "/media/icon.png")), AppConfig.promotedApps[0])

        val disclaimer = dialog()!!
        assertEquals(home.getString(R.string.disclaimer_desc),
            disclaimer.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        disclaimer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Accepting stores firstKey as 1, which may land after the click, so the test waits for
        // it.
        waitFor("the disclaimer to be stored") { prefs.getInt(PrefsManager.firstKey, 0) == 1 }

        assertEquals(VideoStatusActivity::class.java.name, click(home, R.string.video_status).component!!.className)
        assertEquals(ImageStatusActivity::class.java.name, click(home, R.string.image_status).component!!.className)
        assertEquals(TextStatusActivity::class.java.name, click(home, R.string.text_status).component!!.className)
        val chooser = click(home, R.string.share_app)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("id=com.gardaria.nepalistatus"))

        home.onBackPressed()
        assertEquals(ExitActivity::class.java.name, nextStarted(home).component!!.className)
    }

    @Test
    fun disclaimerOnlyUntilAcceptedAndRateUsEveryThirdLaunchUntilRated() {
        // With firstKey already 1 the disclaimer is skipped, and with the rate keys still unset no
        // rate dialog is shown either.
        prefs.edit().putInt(PrefsManager.firstKey, 1).commit()
        launch(HomeActivity::class.java)
        assertNull(dialog())

        // Trace of the rate counter: it is stored as 1 with rateus true; this launch raises it to
        // 2 without a dialog, and the next launch shows the dialog and resets the count to 0.
        prefs.edit().putBoolean(PrefsManager.rateusKey, true).putInt(PrefsManager.rateusCountKey, 1).commit()
        launch(HomeActivity::class.java)
        assertNull(dialog())
        assertEquals(2, prefs.getInt(PrefsManager.rateusCountKey, -1))

        val home = launch(HomeActivity::class.java)
        val rate = dialog()!!
        assertEquals(0, prefs.getInt(PrefsManager.rateusCountKey, -1))
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("market://details?id=com.gardaria.nepalistatus", nextStarted(home).dataString)
        // Pressing Rate sets rateusKey to false, and the test reads that as rated.
        assertFalse(prefs.getBoolean(PrefsManager.rateusKey, true))
    }

    @Test
    fun promotedAppsAreFetchedOnlyWhileAtMostOneAndKeptOnAnError() {
        // With one entry the fetch runs, but the wrong token makes it fail, and the existing entry
        // is left in place.
        AppConfig.promotedApps.add(hashMapOf("name" to "kept"))
        AppConfig.token = "wrong token"
        launch(HomeActivity::class.java)
        settle(1500)
        assertEquals(listOf(hashMapOf("name" to "kept")), AppConfig.promotedApps)

        AppConfig.token = server.token()
        // With two entries no fetch is made even with the right token, so the size stays 2 instead
        // of growing by the server's three.
        AppConfig.promotedApps.add(hashMapOf("name" to "second"))
        launch(HomeActivity::class.java)
        settle(1500)
        assertEquals(2, AppConfig.promotedApps.size)
    }

    @Test
    fun offlineHomeHasNoBanner() {
        // offline clears the active network and the Wi-Fi and mobile entries, so Home adds no
        // AdView to layoutAdv.
        offline()
        val home = launch(HomeActivity::class.java)
        assertEquals(0, home.findViewById<LinearLayout>(R.id.layoutAdv).childCount)
    }
}
