/*
 * Opens the privacy screen from the video list's options menu. It checks that the web view loads
 * the policy address and that a banner AdView is the first child of the ad layout.
 */
package com.gardaria.nepalistatus.activity

import android.webkit.WebView
import android.widget.LinearLayout
import com.gardaria.nepalistatus.AppTest
import com.gardaria.nepalistatus.R
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

class PrivacyPolicyActivityTest : AppTest() {

    @Test
    fun privacyFromTheVideoMenuLoadsThePolicyWithTheBanner() {
        val videos = launch(VideoStatusActivity::class.java)
        // Calls the menu handler directly with a fake item, so no menu has to be inflated.
        videos.onOptionsItemSelected(RoboMenuItem(R.id.privacy))
        val privacy = launch(PrivacyPolicyActivity::class.java, nextStarted(videos))

        assertEquals("http://policy.example/privacy/app/",
            shadowOf(privacy.findViewById<WebView>(R.id.webview1)).lastLoadedUrl)
        assertTrue(privacy.findViewById<LinearLayout>(R.id.layoutAdv).getChildAt(0) is AdView)
    }
}
