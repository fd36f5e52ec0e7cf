/*
 * Opens the video status activity through Robolectric with the intent that fromHome builds, and
 * gives the video list tests shared steps. They click a bottom bar item, wait until a list's
 * adapter holds as many rows as the loaded data, and lay the list out at a fixed size so its rows
 * have view holders. Then they read spans or tap a row to get the intent it started. The test
 * class here checks that the bar swaps fragments and action bar titles, and that menu items start
 * the search, privacy and market screens.
 */
package com.gardaria.nepalistatus.activity

import android.content.Intent
import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.ashokvarma.bottomnavigation.R.id.bottom_navigation_bar_item_container
import com.gardaria.nepalistatus.AppTest
import com.gardaria.nepalistatus.R
import com.gardaria.nepalistatus.fragment.DownloadFragment
import com.gardaria.nepalistatus.fragment.LatestFragment
import com.gardaria.nepalistatus.fragment.PopularFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

/** The video status screen as a user reaches it (Home, then its Video button), and its lists. */
abstract class VideoScreenTest : AppTest() {
    protected fun openVideoStatus() =
        Robolectric.buildActivity(VideoStatusActivity::class.java, fromHome(R.string.video_status)).setup()

    protected fun button(screen: android.app.Activity, text: Int): View =
        find(screen.window.decorView) { it is TextView && it.text == screen.getString(text) }!!

    private fun find(view: View, match: (View) -> Boolean): View? = when {
        match(view) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), match) }
        else -> null
    }

    protected fun tab(screen: VideoStatusActivity, position: Int) {
        screen.findViewById<ViewGroup>(bottom_navigation_bar_item_container).getChildAt(position).performClick()
        settle(100)
    }

    /** The list [id], laid out once its adapter shows the [rows] loaded. */
    protected fun list(screen: VideoStatusActivity, id: Int, rows: () -> Int): RecyclerView =
        screen.findViewById<RecyclerView>(id).also { rv ->
            waitFor("the list's rows") { rows() > 0 && rv.adapter?.itemCount == rows() }
            // The wait needs rows() above zero, or else an empty list, where both counts are 0,
            // would pass. It also needs an item count equal to the data size, so the adapter holds
            // every loaded entry: for example 11 for ten videos and one ad slot.
            lay(rv)
        }

    protected fun lay(rv: RecyclerView) {
        // RecyclerView creates and binds view holders only in layout, so without this
        // findViewHolderForAdapterPosition gives null; only rows within the 800 pixels shown are
        // bound.
        rv.measure(makeMeasureSpec(480, EXACTLY), makeMeasureSpec(800, EXACTLY))
        rv.layout(0, 0, 480, 800)
    }

    protected fun span(rv: RecyclerView, position: Int) =
        (rv.layoutManager as GridLayoutManager).spanSizeLookup.getSpanSize(position)

    /**
     * Scrolls [rv] to its end while the backend is down, then again once it is back, as a user
     * who tries again. The answer is true once the adapter that [rv] shows is told of new rows.
     */
    protected fun scrollToTheEndFailingThenAgain(rv: RecyclerView): () -> Boolean {
        var told = false
        // Only onChanged is overridden, so only notifyDataSetChanged sets the flag; range notices
        // such as notifyItemRangeInserted leave it false.
        rv.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { told = true }
        })
        server.stop()
        rv.scrollBy(0, 5000)
        settle(500)
        server = BackendServer.start(server.port())
        // At the end another scrollBy moves nothing, and RecyclerView reports onScrolled only
        // after a real move. So the list goes back 100 pixels first, and the next scroll reaches
        // the end anew, which can ask for the page again.
        rv.scrollBy(0, -100)
        rv.scrollBy(0, 5000)
        return { told }
    }

    /** Taps row [position] where it listens (the image in the video lists) and returns what that started. */
    protected fun tap(screen: VideoStatusActivity, rv: RecyclerView, position: Int): Intent {
        // scrollToPosition only records the target, so lay binds the row before its holder is
        // looked up; the click then goes to the image when it has its own listener, otherwise to
        // the whole row.
        rv.scrollToPosition(position)
        lay(rv)
        val row = rv.findViewHolderForAdapterPosition(position)!!.itemView
        (row.findViewById<View>(R.id.image).takeIf { it.hasOnClickListeners() } ?: row).performClick()
        return nextStarted(screen)
    }
}

class VideoStatusActivityTest : VideoScreenTest() {

    @Test
    fun opensOnLatestAndTheBarSwapsTheListsAndTitles() {
        val screen = openVideoStatus().get()
        val shown = { screen.supportFragmentManager.findFragmentById(R.id.MainFrame)!!.javaClass }
        assertEquals(LatestFragment::class.java, shown())
        for ((position, fragment, title) in listOf(Triple(1, PopularFragment::class.java, R.string.popupar_vs),
                Triple(2, DownloadFragment::class.java, R.string.my_download), Triple(0, LatestFragment::class.java, R.string.latest_vs))) {
            tab(screen, position)
            assertEquals(fragment, shown())
            assertEquals(screen.getString(title), screen.supportActionBar!!.title)
        }
    }

    @Test
    fun menuOpensSearchAndPrivacyThroughTheAdPathAndRateOpensTheMarket() {
        val screen = openVideoStatus().get()
        for ((item, target) in listOf(R.id.searchvideo to SearchVideoActivity::class.java, R.id.privacy to PrivacyPolicyActivity::class.java)) {
            screen.onOptionsItemSelected(RoboMenuItem(item))
            assertEquals(target.name, nextStarted(screen).component!!.className)
        }
        screen.onOptionsItemSelected(RoboMenuItem(R.id.rateus))
        val market = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, market.action)
        assertEquals("market://details?id=${app.packageName}", market.dataString)
    }
}
