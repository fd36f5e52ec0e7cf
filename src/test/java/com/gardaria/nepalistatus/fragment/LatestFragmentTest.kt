/*
 * Checks the latest tab against the test backend. It covers page one's ten newest videos with an
 * ad slot, page two added on scroll, and the extras of a tapped video. It also covers paging that
 * goes on after a tab switch and a failed request, alternating ad openings with the list position
 * kept on return, and the offline layout with retry.
 */
package com.gardaria.nepalistatus.fragment

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import com.gardaria.nepalistatus.R
import com.gardaria.nepalistatus.activity.VideoDetailActivity
import com.gardaria.nepalistatus.activity.VideoScreenTest
import com.gardaria.nepalistatus.utils.AppConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

class LatestFragmentTest : VideoScreenTest() {
    private val videos get() = AppConfig.videos
    /**
     * Entries with count 2 are ad slots and count 1 videos, so the data list itself holds the
     * slots, one after every six videos.
     */
    private val adSlots get() = videos.indices.filter { videos[it].count == 2 }

    @Test
    fun latestShowsPageOneWithAdSlotsAppendsPageTwoOnScrollAndOpensATappedVideo() {
        val screen = openVideoStatus().get()
        val rv = list(screen, R.id.listLatest) { videos.size }
        // Page 1: the ten newest "Nepali" videos, an ad slot spanning the row after the sixth.
        assertEquals((25 downTo 16).map { "$it" }, videos.filter { it.count == 1 }.map { it.title })
        assertEquals(listOf(6), adSlots)
        assertEquals(listOf(1, 2), listOf(span(rv, 5), span(rv, 6)))

        rv.scrollBy(0, 5000)
        // 23 rows: the 11 of page one, then ten videos and two slots.
        waitFor("page 2") { rv.adapter!!.itemCount == 23 }
        assertEquals((15 downTo 6).map { "$it" }, videos.drop(11).filter { it.count == 1 }.map { it.title })
        // Slots follow every six videos across pages. Page two adds videos at 11 and 12, a slot at
        // 13, six videos at 14 to 19, a slot at 20, then videos at 21 and 22.
        assertEquals(listOf(6, 13, 20), adSlots)
        assertEquals(2, span(rv, 13))

        val detail = tap(screen, rv, 0)
        assertEquals(VideoDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(listOf(server.video("25").getString("video_name"), "Good Morning Nepal", "45", "5", "25"),
            listOf("VideoLink", "VideoName", "view", "download", "videoId").map { detail.getStringExtra(it) })
    }

    @Test
    fun aNewListAfterATabSwitchGoesOnWithPageTwoAndAFailedPageIsAskedForAgain() {
        val screen = openVideoStatus().get()
        list(screen, R.id.listLatest) { videos.size }
        tab(screen, 1)
        tab(screen, 0)
        val told = scrollToTheEndFailingThenAgain(list(screen, R.id.listLatest) { videos.size })
        waitFor("page 2 in the list shown") { told() }
        // 25 down to 6 is twenty videos, so page two came once after the failure, neither skipped
        // nor doubled.
        assertEquals((25 downTo 6).map { "$it" }, videos.filter { it.count == 1 }.map { it.title })
        assertEquals(listOf(6, 13, 20), adSlots)
    }

    @Test
    fun everySecondOpeningGoesThroughTheAdAndComingBackScrollsToTheOpenedVideo() {
        val controller = openVideoStatus()
        val screen = controller.get()
        val rv = list(screen, R.id.listLatest) { videos.size }
        assertEquals("25", tap(screen, rv, 0).getStringExtra("videoId"))
        assertEquals(2, AppConfig.clickCounter)
        // The interstitial is not loaded, so the second opening goes through the StartApp fallback.
        assertEquals("17", tap(screen, rv, 9).getStringExtra("videoId"))
        assertEquals(1, AppConfig.clickCounter)

        val lm = rv.layoutManager as GridLayoutManager
        val shows9 = { lay(rv); 9 in lm.findFirstVisibleItemPosition()..lm.findLastVisibleItemPosition() }
        rv.scrollToPosition(0)
        assertFalse(shows9())
        // A full stop and restart, as on returning from the opened video.
        controller.pause().stop().restart().start().resume()
        settle()
        assertTrue(shows9())
        assertEquals(11, rv.adapter!!.itemCount) // the list kept, not loaded again
    }

    @Test
    fun offlineShowsTheConnectionLayoutAndRetryLoads() {
        offline()
        val screen = openVideoStatus().get()
        settle()
        val connection = screen.findViewById<View>(R.id.layoutConnection)
        assertEquals(View.VISIBLE, connection.visibility)
        assertEquals(0, videos.size)

        // The shadow now reports a connected Wi-Fi network, so the check made on retry finds a
        // connection.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true))
        screen.findViewById<View>(R.id.txtRetry).performClick()
        assertEquals(11, list(screen, R.id.listLatest) { videos.size }.adapter!!.itemCount)
        assertEquals(View.GONE, connection.visibility)
    }
}
