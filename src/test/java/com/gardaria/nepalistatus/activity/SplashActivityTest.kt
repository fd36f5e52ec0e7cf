/*
 * Starts the splash from the launcher intent and checks where it goes and what it stores. Once the
 * three permissions are granted or answered, it opens home and finishes. On the first launch of a
 * day, it reads the token and API base from the server's database and stores the token with
 * today's date in preferences. A later launch the same day uses the stored token. A database that
 * cannot be read, or refused permissions, still lead to home.
 */
package com.gardaria.nepalistatus.activity

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import com.gardaria.nepalistatus.AppTest
import com.gardaria.nepalistatus.utils.AppConfig
import com.gardaria.nepalistatus.utils.PrefsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date

class SplashActivityTest : AppTest() {
    private val storage = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE)
    /**
     * Formatted as dd/MM/yyyy, so the stored date can be compared as a plain string.
     */
    private val today get() = SimpleDateFormat("dd/MM/yyyy").format(Date())
    private val prefs get() = app.getSharedPreferences(PrefsManager.prefName, Context.MODE_PRIVATE)

    private fun launchFromLauncher(): SplashActivity {
        // Both are cleared so that any value seen afterwards was set by this launch.
        AppConfig.token = ""
        AppConfig.apiBase = ""
        return launch(SplashActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    @Test
    fun firstLaunchOfTheDayTakesTheTokenFromTheDatabaseAndOpensHome() {
        shadowOf(app).grantPermissions(*storage)
        val splash = launchFromLauncher()

        val home = nextStarted(splash)
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        assertTrue(splash.isFinishing)
        assertEquals(server.token(), AppConfig.token)
        assertEquals(server.apiBase(), AppConfig.apiBase)
        assertEquals(server.token(), prefs.getString(PrefsManager.tokenKey, null))
        assertEquals(today, prefs.getString(PrefsManager.dateKey, null))
    }

    @Test
    fun firstLaunchOfTheDayStillOpensHomeWhenTheDatabaseCannotBeRead() {
        shadowOf(app).grantPermissions(*storage)
        // With the server stopped, the database read fails, and the splash must still go on to
        // home.
        server.stop()
        assertEquals(HomeActivity::class.java.name, nextStarted(launchFromLauncher()).component!!.className)
    }

    @Test
    fun laterLaunchTheSameDayUsesTheStoredTokenWithoutTheDatabase() {
        shadowOf(app).grantPermissions(*storage)
        // Today's date makes this a later launch of the same day. commit writes synchronously, so
        // both values are there before the splash reads them.
        prefs.edit().putString(PrefsManager.dateKey, today).putString(PrefsManager.tokenKey, "stored").commit()
        // With the server stopped, any database access fails, so the token can only come from
        // preferences.
        server.stop()
        val splash = launchFromLauncher()

        assertEquals(HomeActivity::class.java.name, nextStarted(splash).component!!.className)
        assertEquals("stored", AppConfig.token)
    }

    @Test
    fun missingPermissionsAreAskedAndAnyAnswerGoesOnToHome() {
        val splash = launchFromLauncher()
        waitFor("the permission request") { shadowOf(splash).lastRequestedPermission != null }
        val asked = shadowOf(splash).lastRequestedPermission
        assertEquals(storage.toList(), asked.requestedPermissions.toList())
        // The permission request started the system dialog. Taking it off the queue lets the next
        // started activity be home.
        shadowOf(splash).nextStartedActivity // the system's permission dialog

        // All three answers are denials, yet home still opens.
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(storage.size) { PackageManager.PERMISSION_DENIED })
        assertEquals(HomeActivity::class.java.name, nextStarted(splash).component!!.className)
    }

    @Test
    fun backDoesNotLeaveTheSplash() {
        shadowOf(app).grantPermissions(*storage)
        val splash = launchFromLauncher()
        splash.onBackPressed()
        // Back is ignored rather than finishing the splash.
        assertFalse(splash.isFinishing)
    }
}
