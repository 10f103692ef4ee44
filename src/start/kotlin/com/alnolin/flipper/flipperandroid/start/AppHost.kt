/*
 * Drives one app run under Robolectric for AppStart and the tests. start builds the activity,
 * calls the web view callbacks by hand, and turns the looper until the main web view has loaded a
 * URL. That URL carries the two server addresses, which wsPort and httpPort read. turn and
 * turnUntil then keep the looper moving, and destroy ends the run.
 */
package com.alnolin.flipper.flipperandroid.start

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.content.FileProvider
import com.alnolin.flipper.flipperandroid.MainActivity
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Hosts the app under Robolectric as a device would: the runtime permissions are granted as a user
 * tapping Allow would, MainActivity is built with its real App, the splash page is let finish
 * loading (Robolectric's WebView fires client callbacks only when asked) and the main looper is
 * turned in step with real time, so both servers come up and serve clients from outside.
 */
class AppHost private constructor(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()
    /**
     * Set by start before it returns; reading it, or wsPort or httpPort, any earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mainUrl: Uri
        private set
    /**
     * The wsUrl query parameter is itself a URL; its port is taken, or -1 if it names none.
     */
    val wsPort: Int get() = Uri.parse(mainUrl.getQueryParameter("wsUrl")).port
    val httpPort: Int get() = Uri.parse(mainUrl.getQueryParameter("webUrl")).port

    /**
     * Turns the main looper for about ms of real time, moving its clock along.
     */
    fun turn(ms: Long) {
        turnUntil(ms) { false }
    }

    /**
     * Turns the main looper until the condition holds or timeoutMs of real time have passed.
     */
    fun turnUntil(timeoutMs: Long, condition: () -> Boolean): Boolean {
        // Each pass runs the main looper's due tasks while moving its clock 10 ms, tests the
        // condition, then sleeps 10 ms of real time. Example: turnUntil(50) with a condition that
        // stays false makes about five passes and moves the looper clock about 50 ms. The
        // condition is tested only after a step, so even a timeout of 0 gives one step.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS))
            if (condition()) return true
            if (System.currentTimeMillis() >= deadline) return false
            Thread.sleep(STEP_MS)
        }
    }

    fun destroy() {
        // Ends the activity in lifecycle order, then runs whatever the teardown posted to the main
        // looper.
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    companion object {
        private const val STEP_MS = 10L

        /**
         * Starts the app (with the launch intent, or the given one) and returns once the main web
         * view has loaded index.html from the web server.
         */
        fun start(intent: Intent? = null): AppHost {
            val app = RuntimeEnvironment.getApplication()
            // FileProvider caches its roots statically, and Robolectric keeps classes from one app
            // run to the next: those roots would lie in an earlier run's files dir.
            FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
                .let { (it.get(null) as MutableMap<*, *>).clear() }
            // Every permission the manifest requests is granted before the activity exists, so no
            // permission prompt waits for a user.
            val requested = app.packageManager
                .getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
            shadowOf(app).grantPermissions(*requested!!)

            val controller = if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
                             else Robolectric.buildActivity(MainActivity::class.java, intent)
            val host = AppHost(controller.setup())
            // The splash WebView is expected as the first child of the content view's first child;
            // with a different layout these casts throw.
            val root = host.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
            val splash = root.getChildAt(0) as WebView
            shadowOf(host.activity.mainWebView).performSuccessfulPageLoadClientCallbacks()
            shadowOf(splash).webViewClient.let { client ->
                client.onPageStarted(splash, shadowOf(splash).lastLoadedUrl, null)
                client.onPageFinished(splash, shadowOf(splash).lastLoadedUrl)
            }
            // Waits up to 30 s of real time; if the main web view has still loaded nothing, start
            // fails with this message.
            check(host.turnUntil(30_000) { shadowOf(host.activity.mainWebView).lastLoadedUrl != null }) {
                "The servers did not come up"
            }
            host.mainUrl = Uri.parse(shadowOf(host.activity.mainWebView).lastLoadedUrl)
            // A further 50 ms lets work posted after the load run before the host is handed back.
            host.turn(50)
            return host
        }
    }
}
