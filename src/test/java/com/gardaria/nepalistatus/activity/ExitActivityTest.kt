/*
 * Checks the exit screen that opens when Back is pressed on Home. Its grid lists the three
 * promoted apps the backend serves, and tapping one opens that app's store page. Rate opens this
 * app's page, or shows a toast when no store app can take it. Cancel goes back to Home, and Exit
 * finishes the screen.
 */
package com.gardaria.nepalistatus.activity

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gardaria.nepalistatus.AppTest
import com.gardaria.nepalistatus.R
import com.gardaria.nepalistatus.utils.AppConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ExitActivityTest : AppTest() {

    @Test
    fun exitScreenShowsThePromotedAppsAndItsChoicesWork() {
        val home = launch(HomeActivity::class.java)
        // Waiting until all three promoted apps have loaded gives the grid its data before the
        // exit screen opens.
        waitFor("the promoted apps") { AppConfig.promotedApps.size == 3 }
        home.onBackPressed()
        val exit = launch(ExitActivity::class.java, nextStarted(home))

        val grid = exit.findViewById<RecyclerView>(R.id.listAdv)
        // Lets the grid lay out and bind, so findViewHolderForAdapterPosition returns holders for
        // positions 0 to 2.
        settle()
        val names = (0 until 3).map {
            grid.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.lblName).text.toString()
        }
        assertEquals(listOf("Nepali Calendar", "Nepali Jokes", "Nepali Shayari"), names)
        grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals("market://details?id=com.example.nepalijokes", nextStarted(exit).dataString)

        exit.findViewById<TextView>(R.id.lblRate).performClick()
        val rate = nextStarted(exit)
        assertEquals(Intent.ACTION_VIEW, rate.action)
        assertEquals("market://details?id=com.gardaria.nepalistatus", rate.dataString)
        // With activity checks on and nothing handling market URIs, the rate intent cannot start,
        // so the toast is shown instead.
        shadowOf(app).checkActivities(true) // no store app
        exit.findViewById<TextView>(R.id.lblRate).performClick()
        assertEquals("Play Store Not Installed", ShadowToast.getTextOfLatestToast())
        shadowOf(app).checkActivities(false)

        exit.findViewById<TextView>(R.id.lblCancel).performClick()
        assertEquals(HomeActivity::class.java.name, nextStarted(exit).component!!.className)
        assertTrue(exit.isFinishing)

        // A second exit screen, launched directly, checks the Exit choice on its own.
        val again = launch(ExitActivity::class.java)
        again.findViewById<TextView>(R.id.lblExit).performClick()
        assertTrue(again.isFinishing)
    }
}
