/*
 * Checks the popular tab, which reads AppConfig.randomVideos. It covers the backend's most
 * downloaded videos first with a slot after every six, paging on scroll, and the extras of tapped
 * videos, the second opened through the ad fallback. It also covers page three after a tab switch
 * and a failed request.
 */
package com.gardaria.nepalistatus.fragment

import com.gardaria.nepalistatus.R
import com.gardaria.nepalistatus.activity.VideoDetailActivity
import com.gardaria.nepalistatus.activity.VideoScreenTest
import com.gardaria.nepalistatus.utils.AppConfig
import org.junit.Assert.assertEquals
import org.junit.Test

class PopularFragmentTest : VideoScreenTest() {
    private val videos get() = AppConfig.randomVideos

    @Test
    fun popularListsMostDownloadedFirstAppendsOnScrollAndOpensTappedVideos() {
        val screen = openVideoStatus().get()
        tab(screen, 1)
        val rv = list(screen, R.id.listPopular) { videos.size }
        // Video ids, read from the titles, starting at the given position, with slots left out.
        val ids = { from: Int -> videos.drop(from).filter { it.count == 1 }.map { it.title!!.toInt() } }
        assertEquals(listOf(7, 14, 21, 3, 10, 17, 24, 6, 13, 20), ids(0))
        assertEquals(2, span(rv, 6))

        rv.scrollBy(0, 5000)
        waitFor("page 2") { rv.adapter!!.itemCount == 23 }
        assertEquals(listOf(2, 9, 16, 23, 5, 12, 19, 1, 8, 15), ids(11))
        assertEquals(listOf(6, 13, 20), videos.indices.filter { videos[it].count == 2 })

        val detail = tap(screen, rv, 0)
        assertEquals(VideoDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(listOf(server.video("7").getString("video_name"), "Teej Geet", "1275", "317", "7"),
            listOf("VideoLink", "VideoName", "view", "download", "videoId").map { detail.getStringExtra(it) })
        // The second opening goes through the ad path (the StartApp fallback here) and still opens it.
        assertEquals("3", tap(screen, rv, 3).getStringExtra("videoId"))
        assertEquals(1, AppConfig.clickCounter)

        // A new list after a tab switch goes on with page 3, asked for again after a failure.
        tab(screen, 0)
        tab(screen, 1)
        val told = scrollToTheEndFailingThenAgain(list(screen, R.id.listPopular) { videos.size })
        waitFor("page 3 in the list shown") { told() }
        // Sorted, so only which five videos came is checked; they fill 23 to 26 and 28 around the
        // new slot at 27, seven after 20.
        assertEquals(listOf(4, 11, 18, 22, 25), ids(23).sorted())
        assertEquals(listOf(6, 13, 20, 27), videos.indices.filter { videos[it].count == 2 })
    }
}
