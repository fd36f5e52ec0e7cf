/*
 * Checks the text list screen. It loads the "Nepali" texts into AppConfig.categories under a
 * progress dialog and inserts an ad entry after the sixth. A tap starts the text detail with the
 * tapped index. Every second opening goes through an ad before the detail, using
 * AppConfig.clickCounter. With no network, the connection layout stays until a retry finds one,
 * and destroying the screen while it loads closes its dialog.
 */
package com.gardaria.nepalistatus.activity

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gardaria.nepalistatus.AppTest
import com.gardaria.nepalistatus.R
import com.gardaria.nepalistatus.utils.AppConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

class TextStatusActivityTest : AppTest() {

    /**
     * Waits for the adapter, which is only set once the texts arrive.
     */
    private fun loaded(list: TextStatusActivity): RecyclerView {
        waitFor("the texts") { list.recyclerView?.adapter != null }
        return rows(list.recyclerView!!)
    }

    private fun tap(rv: RecyclerView, row: Int) = rv.findViewHolderForAdapterPosition(row)!!.itemView.performClick()

    @Test
    fun homeTextButtonListsTheTextsWithAnAdSlotAndATapOpensThatText() {
        val list = launch(TextStatusActivity::class.java, fromHome(R.string.text_status))
        val rv = loaded(list)

        // 10 "Nepali" texts (no "Hindi" ones), an ad slot after the sixth
        val cats = AppConfig.categories
        assertEquals(11, cats.size)
        // Worked: of indices 0 to 10, only index 6 has sortOrder 2, which is the ad entry. The
        // other ten are texts.
        assertEquals(listOf(6), cats.indices.filter { cats[it].sortOrder == 2 })
        assertEquals(cats[0].name, rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.lblTitle).text.toString())
        // The ad row is recognised by its ad_view child, since it has no title.
        assertNotNull(rv.findViewHolderForAdapterPosition(6)!!.itemView.findViewById<View>(R.id.ad_view))
        // Index 7 holds the seventh text, shifted by one past the ad entry.
        assertEquals(cats[7].name, rv.findViewHolderForAdapterPosition(7)!!.itemView.findViewById<TextView>(R.id.lblTitle).text.toString())

        tap(rv, 7)
        val detail = nextStarted(list)
        assertEquals(TextDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(7, detail.getIntExtra("pos", -1))

        // Opened again, the screen loads the same texts in place of the ones before.
        loaded(launch(TextStatusActivity::class.java))
        assertEquals(11, cats.size)
    }

    @Test
    fun leavingWhileTheTextsLoadClosesTheDialog() {
        // Made and gone again before the looper runs, so the answer is still on its way.
        val controller = Robolectric.buildActivity(TextStatusActivity::class.java).create()
        // create alone sends the load and shows the dialog; the activity is never started or
        // resumed.
        val dialog = controller.get().progressDialog!!
        assertTrue(dialog.isShowing)
        controller.destroy()
        // destroy by itself closes the dialog, before any answer has come.
        assertFalse(dialog.isShowing)
        // Runs the pending answer, so it reaches the destroyed screen inside the test.
        settle()
    }

    @Test
    fun everySecondOpeningGoesThroughTheAdFirst() {
        val list = launch(TextStatusActivity::class.java)
        val rv = loaded(list)

        tap(rv, 2) // first opening: straight to the detail
        assertEquals(2, shadowOf(list).nextStartedActivity.getIntExtra("pos", -1))
        // After the first opening the counter stands at 2.
        assertEquals(2, AppConfig.clickCounter)

        tap(rv, 8) // second: the ad first (StartApp shows none), the detail after it
        assertNull(shadowOf(list).nextStartedActivity)
        assertEquals(8, nextStarted(list).getIntExtra("pos", -1))
        // The ad turn resets the counter to 1 and still opens the tapped index.
        assertEquals(1, AppConfig.clickCounter)
        assertEquals(8, AppConfig.selectedPosition)
    }

    @Test
    fun offlineShowsTheConnectionLayoutAndRetryLoadsAgain() {
        offline()
        val list = launch(TextStatusActivity::class.java)
        val connection = list.findViewById<View>(R.id.layoutConnection)
        assertEquals(View.VISIBLE, connection.visibility)
        list.findViewById<View>(R.id.txtRetry).performClick()
        // A retry with no network changes nothing: the layout stays and the list stays empty.
        settle()
        assertEquals(View.VISIBLE, connection.visibility)
        assertEquals(0, AppConfig.categories.size)

        // A connected wifi network, made active and registered for its type, is what the next
        // retry sees.
        val wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).apply {
            setActiveNetworkInfo(wifi); setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi)
        }
        list.findViewById<View>(R.id.txtRetry).performClick()
        loaded(list)
        // The connection layout is hidden once the texts have loaded.
        assertEquals(View.GONE, connection.visibility)
        assertEquals(11, AppConfig.categories.size)
    }
}
