package com.gardaria.nepalistatus

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import androidx.core.content.FileProvider
import com.gardaria.nepalistatus.activity.HomeActivity
import com.gardaria.nepalistatus.fragment.LatestFragment
import com.gardaria.nepalistatus.fragment.PopularFragment
import com.gardaria.nepalistatus.utils.AppConfig
import com.gardaria.nepalistatus.utils.PrefsManager
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Base of the app's tests: a fresh backend stand-in on the port the build points the app at, and
 * the app's process-wide state (AppConfig, PrefsManager, the lists' paging, FileProvider's roots,
 * which name each test's own storage folder) back at its start for each test, as a new process
 * would have it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected lateinit var server: BackendServer
    protected val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startBackend() {
        // backend.port must be set, or !! throws before any test runs. Every test reuses the same
        // port.
        server = BackendServer.start(System.getProperty("backend.port")!!.toInt())
        // Cleared so a PrefsManager built on an earlier test's application is not reused.
        PrefsManager.instance = null
        AppConfig.apply {
            selectedPosition = 0
            clickCounter = 1
            promotedApps.clear()
            videoAds.clear()
            videos.clear()
            randomVideos.clear()
            texts.clear()
            categories.clear()
            // What SplashActivity sets before any other screen runs.
            apiBase = server.apiBase()
            token = server.token()
        }
        // These companion fields outlive an activity, so paging starts again at page 1 with no
        // items counted.
        LatestFragment.pageNumber = 1
        LatestFragment.itemsSinceAd = 0
        PopularFragment.pageNo = 1
        PopularFragment.loadedCount = 0
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun stopBackend() {
        // Frees the port for the next test's server on the same number.
        server.stop()
    }

    /** Runs the main looper, letting background work (Volley, the stand-ins) post back, until [done]. */
    protected fun waitFor(what: String, done: () -> Boolean) {
        // 15 s of wall time. Past that, check fails with the waited-for thing named.
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // Advances the paused looper's clock by 50 ms, running due tasks including delayed
            // ones. The sleep gives real background threads time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /** Lets the looper run for a while (posted callbacks, delayed handlers, answers on their way). */
    protected fun settle(millis: Long = 300) {
        // Each round sleeps at least 10 ms but moves the looper 50 ms, so settle(300) runs at most
        // about 30 rounds, up to about 1.5 s of looper time.
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /**
     * setup() takes the activity through create, start, postCreate, resume and visible.
     */
    protected fun <T : Activity> launch(type: Class<T>, intent: Intent = Intent(app, type)): T =
        Robolectric.buildActivity(type, intent).setup().get()

    /** The next activity [from] started, waiting for it (ads and answers come back later). */
    protected fun nextStarted(from: Activity): Intent {
        var next: Intent? = null
        // nextStartedActivity removes the intent it returns, so each call sees a later start.
        waitFor("an activity to start") { next = shadowOf(from).nextStartedActivity; next != null }
        return next!!
    }

    /** Clicks the view on [screen] that shows the text [label], as a user taps it. */
    protected fun clickText(screen: Activity, label: Int) {
        val found = ArrayList<View>()
        screen.window.decorView.findViewsWithText(found, screen.getString(label), View.FIND_VIEWS_WITH_TEXT)
        // findViewsWithText matches ignoring case and by containment. A label inside another
        // view's text makes single() fail, as does no match.
        found.single().performClick()
    }

    /** What Home's button showing [label] starts, as a user presses it. */
    protected fun fromHome(label: Int): Intent =
        launch(HomeActivity::class.java).let { home -> clickText(home, label); nextStarted(home) }

    /** [list] once its adapter is set, laid out tall enough that all its rows are bound. */
    protected fun rows(list: RecyclerView): RecyclerView {
        waitFor("the list's rows") { list.adapter != null }
        // 6000 px high, so every row of these lists fits and is bound on this one layout pass.
        list.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(6000, EXACTLY))
        list.layout(0, 0, 1080, 6000)
        return list
    }

    protected fun offline() {
        // Clears both the active network and each type's info, so neither kind of lookup finds a
        // connection.
        shadowOf(app.getSystemService(android.net.ConnectivityManager::class.java)).apply {
            setActiveNetworkInfo(null)
            setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, null)
            setNetworkInfo(android.net.ConnectivityManager.TYPE_MOBILE, null)
        }
    }
}
