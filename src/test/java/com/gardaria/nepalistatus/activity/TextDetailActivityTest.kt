/*
 * Checks the text pager reached by tapping a row of the text list. The pager opens at the tapped
 * index over AppConfig.categories, where index 6 is an ad page. The button row is hidden on that
 * page, and every button acts on the page currently shown. Copy puts the text on the clipboard,
 * and More wraps a plain-text send in a chooser. Each app button sends the text to its package or
 * shows that app's own not-installed toast.
 */
package com.gardaria.nepalistatus.activity

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.gardaria.nepalistatus.AppTest
import com.gardaria.nepalistatus.R
import com.gardaria.nepalistatus.utils.AppConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class TextDetailActivityTest : AppTest() {

    /** The list as the user reaches it, then a tap on [row]: the detail it opens. */
    private fun openFromList(row: Int): TextDetailActivity {
        val list = launch(TextStatusActivity::class.java)
        rows(list.recyclerView!!).findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        return launch(TextDetailActivity::class.java, nextStarted(list))
    }

    /** The pages the pager holds (the one shown and its neighbours). */
    private fun TextDetailActivity.pages(): List<View> =
        findViewById<ViewPager>(R.id.pager).let { p -> (0 until p.childCount).map { p.getChildAt(it) } }

    /**
     * True only if the child with that id is VISIBLE; GONE and INVISIBLE both count as hidden.
     */
    private fun View.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun tappedTextOpensInThePagerAndCopyPutsItOnTheClipboard() {
        val detail = openFromList(3)
        // The category name is the text each page shows.
        val text = AppConfig.categories[3].name
        assertEquals(3, detail.findViewById<ViewPager>(R.id.pager).currentItem)
        // Exactly one attached page shows the tapped text with its data layout visible.
        assertEquals(1, detail.pages().count { it.shows(R.id.layoutData) &&
            it.findViewById<TextView>(R.id.lblTitle).text.toString() == text })

        detail.findViewById<View>(R.id.btnCopy).performClick()
        val clipboard = detail.getSystemService(ClipboardManager::class.java)
        assertEquals(text, clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("Text Copied", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun adPagesHideTheButtonRowAndButtonsActOnThePageShown() {
        val detail = openFromList(5)
        val pager = detail.findViewById<ViewPager>(R.id.pager)
        val buttons = detail.findViewById<View>(R.id.layoutButton)
        assertEquals(View.VISIBLE, buttons.visibility)

        pager.currentItem = 6
        // There is no settle here: the button row changes as soon as the page is set.
        assertEquals(View.GONE, buttons.visibility)
        // The ad page shows its ad layout and hides the data layout.
        assertEquals(1, detail.pages().count { it.shows(R.id.layoutAdv) && !it.shows(R.id.layoutData) })

        pager.currentItem = 7
        assertEquals(View.VISIBLE, buttons.visibility)
        detail.findViewById<View>(R.id.btnCopy).performClick()
        // Copy on page 7 copies item 7, so the buttons follow the page shown, not the page first
        // opened.
        assertEquals(AppConfig.categories[7].name,
            detail.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun shareButtonsSendTheTextToTheirAppOrSayItIsMissingAndMoreOpensTheChooser() {
        val detail = openFromList(0)
        val text = AppConfig.categories[0].name
        val shadow = shadowOf(detail)

        detail.findViewById<View>(R.id.btnMore).performClick()
        val chooser = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, shared.action)
        assertEquals(text, shared.getStringExtra(Intent.EXTRA_TEXT))

        // Each button id maps to the package it must target and to the toast shown when that
        // package is missing. The three messages differ in wording.
        val apps = mapOf(R.id.btnWhatsapp to ("com.whatsapp" to "Whatsapp have not been installed."),
            R.id.btnInsta to ("com.instagram.android" to "Instagram Not Installed"),
            R.id.btnFb to ("com.facebook.katana" to "Facebook Not Installed"))
        // No app handles these sends yet, so each start fails and the screen falls back to its
        // toast.
        shadowOf(app).checkActivities(true)
        for ((button, pair) in apps) {
            detail.findViewById<View>(button).performClick()
            // Nothing was started; only the toast was shown.
            assertNull(shadow.nextStartedActivity)
            assertEquals(pair.second, ShadowToast.getTextOfLatestToast())
        }

        val pm = shadowOf(app.packageManager)
        for ((button, pair) in apps) {
            val component = ComponentName(pair.first, "${pair.first}.Share")
            // An activity in the package with a default-category text/plain send filter makes the
            // intent resolvable, so the button starts it.
            pm.addActivityIfNotPresent(component)
            pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_SEND, "text/plain").apply { addCategory(Intent.CATEGORY_DEFAULT) })
            detail.findViewById<View>(button).performClick()
            val sent = shadow.nextStartedActivity
            assertEquals(pair.first, sent.`package`)
            assertEquals(Intent.ACTION_SEND, sent.action)
            assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT))
        }
    }
}
