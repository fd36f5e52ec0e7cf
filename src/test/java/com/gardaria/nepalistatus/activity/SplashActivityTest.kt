package com.gardaria.nepalistatus.activity

import android.Manifest
import com.gardaria.nepalistatus.AppTest
import com.gardaria.nepalistatus.utils.AppConfig
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SplashActivityTest : AppTest() {

    @Test
    fun launcherTakesTheTokenFromTheDatabaseAndOpensHome() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE)
        AppConfig.lastQuery = ""
        AppConfig.searchText = ""
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = launch(SplashActivity::class.java, launch)

        val home = nextStarted(splash)
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        assertEquals(server.token(), AppConfig.lastQuery)
        assertEquals(server.apiBase(), AppConfig.searchText)
    }
}
