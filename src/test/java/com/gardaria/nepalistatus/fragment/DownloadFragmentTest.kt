/*
 * Writes seven small .mp4 files into the video folder on external storage and opens the downloads
 * tab. It checks row types and spans around the ad slot, before and after a pause and resume, and
 * that tapping a file starts DownloadStatusActivity with the file's name and path. A missing or an
 * empty folder must show the connection layout and set no adapter.
 */
package com.gardaria.nepalistatus.fragment

import android.os.Environment
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.gardaria.nepalistatus.R
import com.gardaria.nepalistatus.activity.DownloadStatusActivity
import com.gardaria.nepalistatus.activity.VideoScreenTest
import com.gardaria.nepalistatus.utils.AppConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.io.File

class DownloadFragmentTest : VideoScreenTest() {
    private val folder get() = File(Environment.getExternalStorageDirectory(), AppConfig.videoFolderName)

    @Test
    fun downloadsListsTheVideoFolderWithAnAdSlotAndOpensATappedFile() {
        folder.mkdirs()
        (1..7).forEach { File(folder, "status$it.mp4").writeText("video") }
        val controller = openVideoStatus()
        val screen = controller.get()
        tab(screen, 2)
        // Eight rows: the seven files and one ad slot.
        val rv = list(screen, R.id.listDownload) { 8 }
        // Six files, the ad slot spanning the row, then the seventh file; the same on coming back.
        for (pass in 1..2) {
            // View type 0 is a file and 1 the slot: six files at 0 to 5, the slot at 6, the
            // seventh file at 7.
            assertEquals(listOf(0, 1, 0), listOf(5, 6, 7).map { rv.adapter!!.getItemViewType(it) })
            assertEquals(listOf(1, 2), listOf(span(rv, 5), span(rv, 6)))
            controller.pause().resume()
        }

        val opened = tap(screen, rv, 7)
        assertEquals(DownloadStatusActivity::class.java.name, opened.component!!.className)
        val name = opened.getStringExtra("name")!!
        assertEquals(File(folder, name).path, opened.getStringExtra("url"))
        assertEquals(true, File(folder, name).isFile)
    }

    @Test
    fun aMissingOrEmptyFolderShowsTheEmptyLayout() {
        // false first checks a folder that does not exist, then true an existing empty one, each
        // in a new activity.
        for (make in listOf(false, true)) {
            if (make) folder.mkdirs()
            val screen = openVideoStatus().get()
            tab(screen, 2)
            val view = screen.supportFragmentManager.findFragmentById(R.id.MainFrame)!!.requireView()
            assertEquals(View.VISIBLE, view.findViewById<View>(R.id.layoutConnection).visibility)
            assertNull(view.findViewById<RecyclerView>(R.id.listDownload).adapter)
        }
    }
}
