/*
 * Drives the app from its launcher activity as a phone start would. A local BackendServer runs on
 * the port named by the backend.port property, and the manifest's launch intent picks the first
 * activity. A polling loop grants each permission request until that activity starts another one
 * with a component. The loop then builds that next activity and stops. The screen reached is
 * printed as its visible texts, plus any dialog showing, and drawn to a PNG. Nothing is asserted,
 * so the run fails only on an exception or a missing property.
 */
package com.gardaria.nepalistatus

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import backend.BackendServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * The start: runs the app in its host as a phone would (README). It starts the backend stand-in,
 * launches the manifest's launcher activity, allows the permissions it asks for, lets it run on,
 * then prints the screen showing and writes a PNG of it under target/. It asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        // The finally below stops the server, so it does not outlive the run even when a step
        // throws.
        val server = BackendServer.start(System.getProperty("backend.port")!!.toInt())
        try {
            val app: Application = RuntimeEnvironment.getApplication()
            // getLaunchIntentForPackage finds the activity with the MAIN/LAUNCHER filter in the
            // manifest; the !! fails the run if there is none.
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            var activity: Activity = Robolectric.buildActivity(
                Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
            // Polling gives up after 30 seconds even if no next activity appears; the screen
            // printed is then the launcher activity itself.
            val end = System.currentTimeMillis() + 30_000
            var answered: Any? = null
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                // lastRequestedPermission keeps returning the same request object, so comparing it
                // by identity with answered grants each request only once.
                val asked = shadowOf(activity).lastRequestedPermission
                if (asked != null && asked !== answered) {
                    answered = asked
                    // Granting on the application first makes later permission checks pass; the
                    // result callback then tells the activity, with PERMISSION_GRANTED for every
                    // permission asked.
                    shadowOf(app).grantPermissions(*asked.requestedPermissions)
                    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                        IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
                }
                val next: Intent? = shadowOf(activity).nextStartedActivity
                // The permission dialog is started as an intent without a component: answered above.
                if (next?.component != null) {
                    activity = Robolectric.buildActivity(
                        Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
                    // One second of looper time lets the new screen run its first posted work
                    // before it is read.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                    break
                }
                Thread.sleep(20)
            }
            println("== Screen: ${activity.javaClass.name}")
            texts(activity.window.decorView).forEach { println("   $it") }
            val dialog = ShadowDialog.getLatestDialog()
            if (dialog != null && dialog.isShowing) {
                println("== Dialog on top:")
                texts(dialog.window!!.decorView).forEach { println("   $it") }
            }
            val file = File(System.getProperty("start.output.dir") ?: "target", "screen.png")
            write(activity.window.decorView, file)
            println("== PNG: ${file.absolutePath}")
        } finally {
            server.stop()
        }
    }

    /**
     * Collects the non-blank texts of visible TextViews, depth first; the visibility check comes
     * before the recursion, so a hidden group hides its whole subtree.
     */
    private fun texts(view: View): List<String> {
        if (view.visibility != View.VISIBLE) return emptyList()
        if (view is TextView) return listOf(view.text.toString()).filter { it.isNotBlank() }
        if (view is ViewGroup) return (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        return emptyList()
    }

    private fun write(view: View, file: File) {
        // Uses the view's current width and height, so the decor view must already be laid out;
        // setup() and the w360dp-h640dp-xhdpi qualifiers give it a size.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        // PNG is lossless, so the quality value of 100 has no effect.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
