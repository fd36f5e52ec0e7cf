/*
 * Checks the wallpaper grid screen. Opened from home, it loads its items into AppConfig.texts and
 * shows them in a two-column grid. There, position 1 marks an image and position 2 marks the ad
 * slot, which spans both columns. A tap records the selected index and starts the image detail
 * with it. Every second opening goes through an ad first, tracked in AppConfig.clickCounter. With
 * no network, the connection layout replaces the grid until retry.
 */
package com.gardaria.nepalistatus.activity

import android.net.ConnectivityManager
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gardaria.nepalistatus.AppTest
import com.gardaria.nepalistatus.R
import com.gardaria.nepalistatus.utils.AppConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ImageStatusActivityTest : AppTest() {

    /** Home's Image button, as a user presses it, and the grid screen it opens. */
    private fun openFromHome(): ImageStatusActivity {
        val next = fromHome(R.string.image_status)
        // The intent home starts must target this screen before the screen is launched from it.
        assertEquals(ImageStatusActivity::class.java.name, next.component!!.className)
        return launch(ImageStatusActivity::class.java, next)
    }

    private fun grid(activity: ImageStatusActivity) = rows(activity.findViewById(R.id.listImage))

    @Test
    fun imageButtonOpensTheGridOfWallpapersAndATapOpensThatImage() {
        val activity = openFromHome()
        waitFor("the wallpapers") { activity.findViewById<RecyclerView>(R.id.listImage).adapter != null }
        val rv = grid(activity)

        // 10 wallpapers of "Nepali Image Text": six images, an ad slot spanning both columns, four images.
        assertEquals(11, rv.adapter!!.itemCount)
        // Worked: index 6 holds the ad marker 2, and each of the other ten indices holds 1.
        assertEquals((0..10).map { if (it == 6) 2 else 1 }, AppConfig.texts.map { it.position })
        assertTrue(AppConfig.texts.filter { it.position == 1 }.all { it.text!!.startsWith("http") && it.text!!.contains("/media/") })
        val spans = (rv.layoutManager as GridLayoutManager).spanSizeLookup
        // The span lookup mirrors the positions: 2 columns for the ad slot at index 6, 1 column
        // for each image.
        assertEquals((0..10).map { if (it == 6) 2 else 1 }, (0..10).map { spans.getSpanSize(it) })

        // Each image cell shows the picture the backend serves.
        val cell = rv.findViewHolderForAdapterPosition(7)!!.itemView
        // Waits because the picture is fetched over the network after the cell is bound.
        waitFor("the image to load") { cell.findViewById<ImageView>(R.id.image).drawable != null }

        cell.performClick()
        val detail = nextStarted(activity)
        assertEquals(ImageDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(7, detail.getIntExtra("pos", -1))
        // The tapped index goes both into the intent extra and into AppConfig.selectedPosition.
        assertEquals(7, AppConfig.selectedPosition)

        // Opened again, the grid loads the same images in place of the ones before.
        val again = launch(ImageStatusActivity::class.java)
        waitFor("the wallpapers again") { again.findViewById<RecyclerView>(R.id.listImage).adapter != null }
        // Still 11 after the second load, so the items were replaced, not appended.
        assertEquals(11, AppConfig.texts.size)
    }

    @Test
    fun everySecondOpeningGoesThroughTheAdPath() {
        val activity = launch(ImageStatusActivity::class.java)
        waitFor("the wallpapers") { activity.findViewById<RecyclerView>(R.id.listImage).adapter != null }
        val rv = grid(activity)

        // First tap opens at once and counts it.
        rv.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        // From a fresh start the first tap starts the detail at once and leaves the counter at 2.
        assertEquals(2, shadowOf(activity).nextStartedActivity.getIntExtra("pos", -1))
        assertEquals(2, AppConfig.clickCounter)

        // Second tap shows an ad first (none loads, so the StartApp fallback), then opens that image.
        rv.findViewHolderForAdapterPosition(8)!!.itemView.performClick()
        // On the second tap nothing starts right away. The detail only follows the ad path, and by
        // then the counter is back at 1.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(8, nextStarted(activity).getIntExtra("pos", -1))
        assertEquals(1, AppConfig.clickCounter)
    }

    @Test
    fun offlineShowsTheConnectionLayoutAndRetryLoads() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Saved before going offline so the same network state can be restored for the retry.
        val active = cm.activeNetworkInfo
        val mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
        offline()
        val activity = launch(ImageStatusActivity::class.java)
        settle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layoutConnection).visibility)
        // No fetch is made offline, so the list stays empty.
        assertTrue(AppConfig.texts.isEmpty())

        shadowOf(cm).setActiveNetworkInfo(active)
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile)
        activity.findViewById<View>(R.id.txtRetry).performClick()
        // Retry hides the connection layout at once, before the items arrive.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layoutConnection).visibility)
        waitFor("the wallpapers") { activity.findViewById<RecyclerView>(R.id.listImage).adapter?.itemCount == 11 }
    }
}
