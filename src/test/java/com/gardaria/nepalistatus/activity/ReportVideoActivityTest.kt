/*
 * Reaches the report screen through a video detail's report menu item and checks what is sent to
 * the backend. A submit posts the checked category, the description, the video id and the app's
 * category. It then clears the field and hides the progress dialog. An empty description, or no
 * network, stops the submit before anything is sent.
 */
package com.gardaria.nepalistatus.activity

import android.content.Intent
import android.view.View
import android.widget.EditText
import com.gardaria.nepalistatus.AppTest
import com.gardaria.nepalistatus.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ReportVideoActivityTest : AppTest() {

    /**
     * The detail intent is built from the server's own record for video 12, so the report must
     * carry that id.
     */
    private fun fromDetailMenu(): ReportVideoActivity {
        val v = server.video("12")!!
        val detail = launch(VideoDetailActivity::class.java, Intent(app, VideoDetailActivity::class.java)
            .putExtra("videoId", "12").putExtra("VideoName", v.getString("video_disp_name"))
            .putExtra("VideoLink", v.getString("video_name")))
        shadowOf(detail).clickMenuItem(R.id.reporvideo)
        return launch(ReportVideoActivity::class.java, nextStarted(detail))
    }

    @Test
    fun checkedCategoryAndDescriptionAreReportedThenTheFieldIsCleared() {
        val report = fromDetailMenu()
        // The second radio button stands for the "Sexual" category in the sent report.
        report.findViewById<View>(R.id.rButton2).performClick()
        val desc = report.findViewById<EditText>(R.id.txtDesc)
        desc.setText("Not a status video")
        report.findViewById<View>(R.id.txtRetry).performClick()

        waitFor("the report toast") { ShadowToast.getTextOfLatestToast() == "Video Reported." }
        // single() also fails if the report was posted twice.
        val sent = server.reports().single()
        assertEquals("12", sent.getString("video_id"))
        assertEquals("Sexual", sent.getString("video_report"))
        assertEquals("Not a status video", sent.getString("report_description"))
        // The test never enters "Nepali"; the screen adds that category itself.
        assertEquals("Nepali", sent.getString("video_report_cat"))
        assertEquals("", desc.text.toString())
        assertFalse(report.progressDialog!!.isShowing)
    }

    @Test
    fun emptyDescriptionIsRefusedAndOfflineNothingIsSent() {
        val report = fromDetailMenu()
        val submit = report.findViewById<View>(R.id.txtRetry)
        submit.performClick()
        // An empty description only shows the enter_desc toast.
        assertEquals(report.getString(R.string.enter_desc), ShadowToast.getTextOfLatestToast())

        offline()
        ShadowToast.reset()
        report.findViewById<EditText>(R.id.txtDesc).setText("Spam")
        submit.performClick()
        settle()
        assertTrue(server.reports().isEmpty())
        // Offline, the submit shows no toast and keeps the typed text, unlike a successful report.
        assertEquals(0, ShadowToast.shownToastCount())
        assertEquals("Spam", report.findViewById<EditText>(R.id.txtDesc).text.toString())
    }
}
