/*
 * Checks the video detail screen, built either from the latest list or directly by detailOf with a
 * server record's id, link and display name. On open, it plays the link, reports a view, lists
 * related videos and offers the report menu. The download button first needs the three
 * permissions. It then queues a DownloadManager request into the video folder under a generated
 * fileName and reports the download to the server. Every second press takes the ad path first. A
 * completion broadcast with this screen's request id shares the file to com.whatsapp through the
 * FileProvider, and destroy unregisters that receiver.
 */
package com.gardaria.nepalistatus.activity

import android.Manifest
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.view.View
import com.devbrackets.android.exomedia.ui.widget.VideoView
import com.gardaria.nepalistatus.AppTest
import com.gardaria.nepalistatus.R
import com.gardaria.nepalistatus.utils.AppConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.File

class VideoDetailActivityTest : AppTest() {
    private val perms = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE)

    /**
     * Reads the server's current download count, so each check is made against the count at the
     * test's start.
     */
    private fun downloads(id: String) = server.video(id)!!.getLong("user_download")

    /**
     * setup runs the lifecycle through resume, so the screen is ready for clicks.
     */
    private fun detailOf(id: String): ActivityController<VideoDetailActivity> {
        val v = server.video(id)!!
        return Robolectric.buildActivity(VideoDetailActivity::class.java, Intent(app, VideoDetailActivity::class.java)
            .putExtra("videoId", id).putExtra("VideoName", v.getString("video_disp_name"))
            .putExtra("VideoLink", v.getString("video_name"))).setup()
    }

    @Test
    fun openedFromLatestItPlaysReportsAViewListsRelatedAndOffersTheReportMenu() {
        // Read before the screen opens so the increment can be checked exactly.
        val views = server.video("25")!!.getLong("user_view")
        val status = launch(VideoStatusActivity::class.java)
        // The click goes to the image inside the first latest row, not to the row itself. That row
        // holds video 25.
        rows(status.findViewById(R.id.listLatest)).findViewHolderForAdapterPosition(0)!!
            .itemView.findViewById<View>(R.id.image).performClick()
        val detail = launch(VideoDetailActivity::class.java, nextStarted(status))

        assertEquals(server.video("25")!!.getString("video_disp_name"), detail.supportActionBar!!.title)
        assertEquals(server.video("25")!!.getString("video_name"),
            detail.findViewById<VideoView>(R.id.VideoView).mediaItem!!.uri.toString())
        // The view is reported after the screen opens, so the test waits for the server count to
        // rise by one.
        waitFor("the view to be reported") { server.video("25")!!.getLong("user_view") == views + 1 }

        shadowOf(detail).clickMenuItem(R.id.reporvideo)
        val report = shadowOf(detail).nextStartedActivity
        assertEquals(ReportVideoActivity::class.java.name, report.component!!.className)
        assertEquals("25", report.getStringExtra("videoId"))

        val related = rows(detail.findViewById(R.id.relatedRecyclerView))
        assertEquals(6, related.adapter!!.itemCount)
        related.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val next = shadowOf(detail).nextStartedActivity
        assertEquals(VideoDetailActivity::class.java.name, next.component!!.className)
        val picked = server.video(next.getStringExtra("videoId")!!)!!
        assertEquals(picked.getString("video_name"), next.getStringExtra("VideoLink"))
        // Opening a related video also finishes this detail instead of stacking a second one on
        // it.
        assertTrue(detail.isFinishing)
    }

    /** The latest request that DownloadManager holds is this video's, saved where the app named it. */
    private fun assertQueued(detail: VideoDetailActivity, count: Int, id: String) {
        // Request ids in the shadow start at 0, so the latest of count requests has id count - 1.
        val manager = shadowOf(detail.getSystemService(DownloadManager::class.java))
        assertEquals(count, manager.requestCount)
        val request = shadowOf(manager.getRequest(count - 1L))
        val v = server.video(id)!!
        assertEquals(v.getString("video_name"), request.uri.toString())
        assertEquals(v.getString("video_disp_name"), request.title)
        // The destination must be the external storage root, then the video folder, then the
        // fileName the screen generated.
        assertEquals(File(Environment.getExternalStorageDirectory(), "${AppConfig.videoFolderName}/${detail.fileName}").path,
            request.destination.path)
    }

    @Test
    fun downloadAsksForStorageThenQueuesOneRequestAPressAndEverySecondPressGoesThroughTheAd() {
        val before = downloads("3")
        val detail = detailOf("3").get()
        val download = detail.findViewById<View>(R.id.imgDownload)

        // Without the permissions, the press only requests them: no fileName is set and no request
        // is queued.
        download.performClick()
        val asked = shadowOf(detail).lastRequestedPermission
        assertEquals(perms.toList(), asked.requestedPermissions.toList())
        assertNull(detail.fileName)
        assertEquals(0, shadowOf(detail.getSystemService(DownloadManager::class.java)).requestCount)
        // Turned down for good: not asked again at once, which would only be answered the same.
        detail.onRequestPermissionsResult(asked.requestCode, perms, IntArray(3) { PackageManager.PERMISSION_DENIED })
        // assertSame shows no new permission request was made after the denial.
        assertSame(asked, shadowOf(detail).lastRequestedPermission)

        shadowOf(app).grantPermissions(*perms)
        // An all-zero IntArray means every permission was granted, since PERMISSION_GRANTED is 0.
        detail.onRequestPermissionsResult(asked.requestCode, perms, IntArray(3))
        assertEquals("Download Started.", ShadowToast.getTextOfLatestToast())
        // The generated name is only digits followed by .mp4.
        assertTrue(detail.fileName!!.matches(Regex("\\d+\\.mp4")))
        assertQueued(detail, 1, "3")
        // The download is reported to the server after queuing, hence the wait.
        waitFor("the download to be reported") { downloads("3") == before + 1 }

        // Second press: the ad turn (StartApp shows none), then the download runs all the same.
        assertEquals(2, AppConfig.clickCounter)
        ShadowToast.reset()
        download.performClick()
        assertEquals(1, AppConfig.clickCounter)
        // There is no toast right away, because the download only starts once the ad path
        // finishes.
        assertNull(ShadowToast.getLatestToast())
        waitFor("the download after the ad") { downloads("3") == before + 2 }
        assertEquals("Download Started.", ShadowToast.getTextOfLatestToast())
        assertQueued(detail, 2, "3")

        // Third press: straight to the download again.
        download.performClick()
        // Checked without waiting: on the third press the request is queued at once.
        assertQueued(detail, 3, "3")
        waitFor("the third download to be reported") { downloads("3") == before + 3 }
    }

    @Test
    fun completedDownloadIsSharedToWhatsAppOrToldMissing() {
        val controller = detailOf("7")
        val detail = controller.get()
        // A completion broadcast with no download id, sent before anything is queued, only brings
        // the completed toast.
        val done = Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        app.sendBroadcast(done)
        settle(100)
        assertEquals("Download Completed.", ShadowToast.getTextOfLatestToast())

        shadowOf(app).grantPermissions(*perms)
        detail.findViewById<View>(R.id.imgDownload).performClick()
        // Eight bytes stand in for the download where the request points, since DownloadManager
        // writes nothing here.
        File(Environment.getExternalStorageDirectory(), "${AppConfig.videoFolderName}/${detail.fileName}")
            .writeBytes(ByteArray(8))
        // Another download's completion is not shared; this screen's one is.
        app.sendBroadcast(Intent(done).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 99L))
        settle(100)
        assertNull(shadowOf(detail).nextStartedActivity)
        // Id 0 belongs to this screen's first request, the only one queued.
        done.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L)
        app.sendBroadcast(done)
        settle(100)
        val share = shadowOf(detail).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("com.whatsapp", share.`package`)
        assertEquals("video/mp4", share.type)
        val uri = share.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(detail.getString(R.string.file_provider_authority), uri.authority)
        // The shared uri ends with the same generated fileName.
        assertTrue(uri.path!!.endsWith(detail.fileName!!))

        // Now that starts are checked, the same completion finds no app for the share and shows a
        // toast instead.
        shadowOf(app).checkActivities(true)
        app.sendBroadcast(done)
        settle(100)
        assertEquals("Whatsapp have not been installed.", ShadowToast.getTextOfLatestToast())

        controller.destroy()
        // After destroy, no receiver for ACTION_DOWNLOAD_COMPLETE remains registered.
        assertTrue(shadowOf(app).registeredReceivers.none { it.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE) })
    }
}
