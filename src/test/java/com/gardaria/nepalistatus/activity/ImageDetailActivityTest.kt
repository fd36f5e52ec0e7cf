/*
 * Drives the image pager the way a user reaches it, through the home button and a tap on the
 * wallpaper grid, and checks what its buttons do with the image shown. Each test starts with
 * openAt, which launches the grid, clicks one cell and then launches the detail from the intent
 * the grid started. Saving and every share button write into the status folder under external
 * storage, so savedFiles counts the writes. The tests read results from that folder, from toasts
 * and from the intents the screen starts.
 */
package com.gardaria.nepalistatus.activity

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.viewpager.widget.ViewPager
import com.gardaria.nepalistatus.AppTest
import com.gardaria.nepalistatus.R
import com.gardaria.nepalistatus.utils.AppConfig
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

class ImageDetailActivityTest : AppTest() {

    /**
     * A getter, so each use rebuilds the path from the current external storage root and the
     * configured folder name.
     */
    private val folder get() = File(Environment.getExternalStorageDirectory(), AppConfig.statusFolderName)

    /** Home's Image button, then a tap on the grid cell at [index], as a user reaches the pager. */
    private fun openAt(index: Int): ImageDetailActivity {
        val grid = launch(ImageStatusActivity::class.java, fromHome(R.string.image_status))
        // findViewHolderForAdapterPosition returns null for a row that is not bound, so the !!
        // makes the test fail there.
        rows(grid.findViewById(R.id.listImage)).findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        return launch(ImageDetailActivity::class.java, nextStarted(grid))
    }

    /**
     * Finds the button by its shown label rather than by id. Every child of layoutButton is cast
     * to Button, and first throws if no label matches.
     */
    private fun button(activity: ImageDetailActivity, text: Int): Button =
        (activity.findViewById<ViewGroup>(R.id.layoutButton)).let { row ->
            (0 until row.childCount).map { row.getChildAt(it) as Button }.first { it.text == activity.getString(text) }
        }

    /**
     * A folder that does not exist gives an empty list, so saves are counted from zero.
     */
    private fun savedFiles() = folder.listFiles()?.toList() ?: emptyList()

    @Test
    fun pagerOpensAtTheTappedImageAndSaveWritesItAsJpeg() {
        val activity = openAt(5)
        val pager = activity.findViewById<ViewPager>(R.id.pager)
        // Index 5 was tapped. The adapter holds 11 pages: 10 images plus the ad page at index 6.
        assertEquals(5, pager.currentItem)
        assertEquals(11, pager.adapter!!.count)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layoutButton).visibility)

        // Read before the click so the time in the saved name can be bounded on both sides.
        val before = System.currentTimeMillis()
        button(activity, R.string.save).performClick()
        waitFor("the image to be saved") { ShadowToast.getTextOfLatestToast() == "Image saved successfully" }

        val file = savedFiles().single()
        // The saved name is the folder name, then the save time in milliseconds, then ".jpg".
        // Stripping both ends leaves a number that must fall between the two clock readings.
        val millis = file.name.removePrefix(AppConfig.statusFolderName).removeSuffix(".jpg").toLong()
        assertTrue(millis in before..System.currentTimeMillis())
        val bytes = file.readBytes()
        // The first two bytes must be the JPEG start-of-image marker, so the content is JPEG and
        // not only the name.
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), bytes.copyOf(2))
    }

    @Test
    fun adPagesHideTheButtonsAndImagePagesShowThem() {
        val activity = openAt(5)
        val pager = activity.findViewById<ViewPager>(R.id.pager)
        val buttons = activity.findViewById<View>(R.id.layoutButton)

        // Page 6 is the ad slot, so moving there hides the shared button row.
        pager.currentItem = 6
        settle(100)
        assertEquals(View.GONE, buttons.visibility)
        // Only the pager's attached children are searched: the page shown and its neighbours. The
        // ad page is the one with layoutAdv visible, and its image content is gone.
        val adPage = (0 until pager.childCount).map { pager.getChildAt(it) }
            .first { it.findViewById<View>(R.id.layoutAdv).visibility == View.VISIBLE }
        assertEquals(View.GONE, adPage.findViewById<View>(R.id.layoutData).visibility)

        pager.currentItem = 7
        settle(100)
        assertEquals(View.VISIBLE, buttons.visibility)
    }

    @Test
    fun sharesSaveTheImageThenSendItToTheAppOrSayItIsMissing() {
        val activity = openAt(8)
        // Each pair is a button label and the package its send intent must target. Both buttons go
        // through the same save-then-send path.
        for ((label, pkg) in listOf(R.string.whatsapp to "com.whatsapp", R.string.facebook to "com.facebook.katana")) {
            button(activity, label).performClick()
            val sent = nextStarted(activity)
            assertEquals(Intent.ACTION_SEND, sent.action)
            assertEquals(pkg, sent.`package`)
            assertEquals("image/jpeg", sent.type)
            // The app it goes to reads the saved image through the FileProvider.
            val uri = sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            assertEquals(activity.getString(R.string.file_provider_authority), uri.authority)
            val size = app.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)!!
                .use { it.moveToFirst(); it.getLong(0) }
            // The size the FileProvider reports must match the file of that name in the status
            // folder, which shows the share saved the image before sending it.
            assertTrue(size > 0 && size == File(folder, uri.lastPathSegment!!).length())
        }

        // Instagram not installed: the image is still saved, and a toast says so.
        shadowOf(app).checkActivities(true)
        // From here on Robolectric fails to start any activity that no installed app handles, so
        // this share cannot reach its app.
        button(activity, R.string.instagram).performClick()
        waitFor("the toast") { ShadowToast.getTextOfLatestToast() == "Instagram have not been installed." }
        // One file each from the two earlier shares, plus the one saved before the not-installed
        // toast.
        assertEquals(3, savedFiles().size)
    }

    @Test
    fun aSaveThatCannotWriteSaysSoAndAnImageThatCannotLoadClosesTheDialog() {
        // A plain file where the status folder should be makes the save fail.
        folder.writeText("a file where the folder goes")
        val activity = openAt(5)
        button(activity, R.string.save).performClick()
        waitFor("the toast") { ShadowToast.getTextOfLatestToast() == "Image could not be saved." }

        // Changing the URL of the tapped item at index 5 makes its image load fail. The share then
        // shows a dialog that closes without starting anything.
        AppConfig.texts[5].text = AppConfig.texts[5].text + ".missing"
        button(activity, R.string.whatsapp).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        waitFor("the dialog to close") { !dialog.isShowing }
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
