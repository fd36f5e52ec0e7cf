/*
 * Tests the video search screen, opened from the video list menu. Typing searches once the query
 * reaches four characters, while a submitted query searches at any length. Results go into
 * videoList, whose title field holds the video id, and into resultList, with an ad row after every
 * six videos. A tap opens the video detail with the id, link and display name from that video's
 * server record. No match shows the no-record layout, and no network shows the connection layout
 * instead.
 */
package com.gardaria.nepalistatus.activity

import android.view.View
import android.widget.SearchView
import android.widget.TextView
import com.gardaria.nepalistatus.AppTest
import com.gardaria.nepalistatus.R
import com.gardaria.nepalistatus.utils.AdViewHolder
import com.gardaria.nepalistatus.utils.AppConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.fakes.RoboMenuItem

class SearchVideoActivityTest : AppTest() {

    private fun fromVideoMenu(): SearchVideoActivity {
        val status = launch(VideoStatusActivity::class.java)
        status.onOptionsItemSelected(RoboMenuItem(R.id.searchvideo))
        return launch(SearchVideoActivity::class.java, nextStarted(status))
    }

    @Test
    fun fourTypedLettersSearchAndATapOpensThatVideo() {
        val search = fromVideoMenu()
        val box = search.findViewById<SearchView>(R.id.searchView)
        box.setQuery("Lov", false)
        settle()
        // Three letters start no search, so the list still has no adapter.
        assertNull(search.resultList!!.adapter)

        box.setQuery("Love", false)
        rows(search.resultList!!)
        // Titles here are video ids, not display names. The row shows the display name looked up
        // by that id.
        assertEquals(setOf("1", "2", "5", "16", "21"), search.videoList.map { it.title }.toSet())
        // Typing on narrows the results: the new ones take the place of the old.
        box.setQuery("Love Song 3", false)
        // Waits until only video 5 remains, which shows the old results were dropped rather than
        // merged.
        waitFor("the narrower results") { search.videoList.map { it.title } == listOf("5") }
        val row = rows(search.resultList!!).findViewHolderForAdapterPosition(0)!!.itemView
        val id = search.videoList[0].title!!
        val v = server.video(id)!!
        assertEquals(v.getString("video_disp_name"), row.findViewById<TextView>(R.id.lblTitle).text)

        row.performClick()
        val open = nextStarted(search)
        assertEquals(VideoDetailActivity::class.java.name, open.component!!.className)
        assertEquals(id, open.getStringExtra("videoId"))
        assertEquals(v.getString("video_name"), open.getStringExtra("VideoLink"))
        assertEquals(v.getString("video_disp_name"), open.getStringExtra("VideoName"))
    }

    @Test
    fun submittedQueryHasAdSlotsAfterEverySixthAndEverySecondOpeningGoesThroughTheAd() {
        val search = fromVideoMenu()
        // Passing true submits the query, which searches even at one letter.
        search.findViewById<SearchView>(R.id.searchView).setQuery("a", true)
        val rv = rows(search.resultList!!)
        val adapter = rv.adapter!!
        assertEquals(23, adapter.itemCount) // 20 matching videos and 3 ad slots
        // Worked: 20 videos fill rows 0 to 5, 7 to 12, 14 to 19 and 21 to 22. The ad rows at 6, 13
        // and 20 have view type 1.
        assertEquals(listOf(6, 13, 20), (0 until adapter.itemCount).filter { adapter.getItemViewType(it) == 1 })
        assertTrue(rv.findViewHolderForAdapterPosition(6) is AdViewHolder)

        // Set so this tap is the ad turn. The detail still starts, and the counter falls back to
        // 1.
        AppConfig.clickCounter = 2
        rv.findViewHolderForAdapterPosition(7)!!.itemView.performClick()
        val open = nextStarted(search)
        // videoList is read with the adapter position, so it holds an entry for each ad slot as
        // well.
        assertEquals(search.videoList[7].title, open.getStringExtra("videoId"))
        assertEquals(1, AppConfig.clickCounter)
    }

    @Test
    fun nothingMatchingShowsNoRecordAndOfflineTheConnectionLayout() {
        val search = fromVideoMenu()
        val box = search.findViewById<SearchView>(R.id.searchView)
        box.setQuery("zzzz", false)
        waitFor("the no-record layout") { search.noRecordLayout!!.visibility == View.VISIBLE }
        // No match leaves the list without an adapter, as a too-short query does.
        assertNull(search.resultList!!.adapter)

        offline()
        box.setQuery("Love", false)
        // Offline, the query shows the connection layout and hides the no-record layout left by
        // the previous search.
        assertEquals(View.VISIBLE, search.findViewById<View>(R.id.layoutConnection).visibility)
        assertEquals(View.GONE, search.noRecordLayout!!.visibility)
    }
}
