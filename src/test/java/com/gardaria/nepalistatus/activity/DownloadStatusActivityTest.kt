/*
 * Tests the screen that plays a downloaded video. Each test writes a file under the app's video
 * folder on external storage and opens the Downloads tab of the video status screen. A tap on that
 * tab's first row gives the intent that launches DownloadStatusActivity. The tests check the
 * title, the URI played, the share buttons with the apps missing and installed, and deleting
 * through a confirm dialog.
 */
package com.gardaria.nepalistatus.activity

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.devbrackets.android.exomedia.ui.widget.VideoView
import com.gardaria.nepalistatus.R
import com.gardaria.nepalistatus.utils.AppConfig
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

class DownloadStatusActivityTest : VideoScreenTest() {
    private val file get() = File(Environment.getExternalStorageDirectory(), "${AppConfig.videoFolderName}/clip.mp4")

    /** The downloaded video's screen, opened from the Downloads tab. */
    private fun openDownloaded(): DownloadStatusActivity {
        // The file is written before the screen opens, so the Downloads tab has a row to tap.
        file.parentFile!!.mkdirs()
        file.writeText("video")
        val screen = openVideoStatus().get()
        tab(screen, 2)
        return launch(DownloadStatusActivity::class.java, tap(screen, list(screen, R.id.listDownload) { 1 }, 0))
    }

    @Test
    fun playsTheFileAndSharesItToEachAppOrSaysItIsMissing() {
        // With checkActivities(true), starting an activity that nothing resolves throws, so each
        // app counts as not installed in the first loop.
        shadowOf(app).checkActivities(true)
        val screen = openDownloaded()
        assertEquals("clip.mp4", screen.supportActionBar!!.title)
        // The player gets the plain file path parsed as a URI, not a content URI.
        val uri = Uri.parse(file.path)
        assertEquals(uri, screen.findViewById<VideoView>(R.id.VideoView).mediaItem!!.uri)

        val apps = listOf(Triple(R.string.whatsapp, "com.whatsapp", "Whatsapp have not been installed."),
            Triple(R.string.facebook, "com.facebook.katana", "Facebook Not Installed"),
            Triple(R.string.instagram, "com.instagram.android", "Instagram Not Installed"))
        for ((text, _, missing) in apps) {
            button(screen, text).performClick()
            assertEquals(missing, ShadowToast.getTextOfLatestToast())
        }
        shadowOf(app).checkActivities(false) // every app installed
        // Each app's button sends the file to that app, through the FileProvider; Share sends it to any.
        val shared = FileProvider.getUriForFile(app, app.getString(R.string.file_provider_authority), file)
        // Share is paired with a null package, so its intent must have no package set, leaving the
        // choice of app open.
        for ((text, pkg) in apps.map { it.first to it.second } + (R.string.share to null)) {
            button(screen, text).performClick()
            val sent = shadowOf(screen).nextStartedActivity
            assertEquals(listOf(Intent.ACTION_SEND, pkg, shared),
                listOf(sent.action, sent.`package`, sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)))
        }
    }

    @Test
    fun deleteAsksFirstCancelKeepsTheFileAndOkDeletesItAndCloses() {
        val screen = openDownloaded()
        for (choice in listOf(BUTTON_NEGATIVE, BUTTON_POSITIVE)) {
            // Cancel runs first, then OK, on the same screen: after Cancel the file still exists
            // and the screen stays open, and after OK the file is gone and the screen is
            // finishing.
            screen.onOptionsItemSelected(RoboMenuItem(R.id.delet))
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(choice).performClick()
            // Gives the dialog's click handler and any posted work time to run before the file and
            // the screen are checked.
            settle(100)
            val ok = choice == BUTTON_POSITIVE
            assertEquals(listOf(!ok, ok), listOf(file.exists(), screen.isFinishing))
        }
    }
}
