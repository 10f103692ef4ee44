/*
 * Hosts the app's two full-screen web views and runs their startup sequence. On a fresh start, a
 * frame holds a splash view under a main view, both transparent. Any project URI from the
 * launching intent is recorded, then the bundled splash page loads. When it finishes, the splash
 * fades in and the WebSocket server starts; once it reports a port, the HTTP server starts with a
 * listener holding that port. The listener then starts the main view, reveals it and begins
 * sending keyboard-height notifications. Other lifecycle events go to coroutines or helper
 * objects, and onDestroy closes connections and stops both servers.
 */
package com.alnolin.flipper.flipperandroid

import android.app.Dialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.alnolin.flipper.flipperandroid.clientrpcapi.DeviceType
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCNotifyHostKeyboardOverlayParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCNotifyProjectsRequestOpenParams
import com.alnolin.flipper.flipperandroid.connectionmanager.ConnectionManager
import com.alnolin.flipper.flipperandroid.helpers.ActivityManager
import com.alnolin.flipper.flipperandroid.helpers.DeviceHelper
import com.alnolin.flipper.flipperandroid.helpers.HeightProvider
import com.alnolin.flipper.flipperandroid.helpers.PermissionManager
import com.alnolin.flipper.flipperandroid.helpers.SharedPreferencesHelper
import com.alnolin.flipper.flipperandroid.projects.ProjectHandler
import com.alnolin.flipper.flipperandroid.server.RPCNotification

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    /**
     * These helpers are built when the activity object is constructed, before onCreate runs, and
     * each keeps a reference to this activity.
     */
    val hostApp = HostApp(this)
    val permissionManager = PermissionManager(this)
    val activityManager = ActivityManager(this)

    private lateinit var splashWebView: WebView
    lateinit var mainWebView: NoSuggestionsWebView

    /**
     * This scope runs on the IO dispatcher and is used only by persistInitialProject to wait for
     * the storage permission away from the main thread.
     */
    private val bgScope = CoroutineScope(Dispatchers.IO)
    /**
     * The shown dialog is kept so that a later onResume can tell it is still on screen and does
     * not stack a second copy.
     */
    private var privacyDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupContentView()
        // restoreState returns null when it cannot restore, so setupLayout runs on a fresh start
        // or when neither view restores. Because of the short-circuit, a successful splash restore
        // means the main view's restoreState is never called.
        if(savedInstanceState == null ||
            (splashWebView.restoreState(savedInstanceState) == null &&
            mainWebView.restoreState(savedInstanceState) == null))
            setupLayout()
        setDeviceOrientation()
    }

    private fun setupContentView() {
        // The splash view has a software layer and JavaScript and DOM storage turned off. It stays
        // at alpha 0 until its page finishes loading.
        splashWebView = WebView(this).apply {
            // setup WebView
            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            settings.javaScriptEnabled = false
            settings.domStorageEnabled = false
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundResource(R.color.colorPrimary)
            alpha = 0f
        }
        // The main view stays at alpha 0 until the completion callback in WsPortListener sets it
        // to 1.
        mainWebView = NoSuggestionsWebView(this).apply {
            // setup WebView
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundResource(R.color.colorPrimary)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                defaultFocusHighlightEnabled = false
            }
            alpha = 0f
        }

        // create FrameLayout and add WebView
        val rootView = FrameLayout(this).apply {
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundResource(R.color.colorPrimary)

            addView(splashWebView)
            // The main view is added last, so it draws above the splash. While the main view is
            // transparent, only the splash shows.
            addView(mainWebView)
        }

        setContentView(rootView)
    }

    override fun onResume() {
        super.onResume()
        // GlobalScope.launch runs on the default dispatcher and is not tied to this activity's
        // lifecycle.
        GlobalScope.launch { onResumeCoroutine() }

        val hasAcceptedPrivacyDialog = SharedPreferencesHelper.hasAcceptedPrivacyDialog(this)
        // The dialog returns on every resume until accepted, unless it is still shown. It cannot be
        // dismissed by back or an outside tap, and rejecting ends the task.
        if (!hasAcceptedPrivacyDialog && privacyDialog?.isShowing != true) {
            val terms: String
            val policy: String

            assets.open("privacy_terms.txt").bufferedReader().use {
                terms = it.readText()
            }

            assets.open("privacy_policy.txt").bufferedReader().use {
                policy = it.readText()
            }

            // The message is a fixed header line, then the terms, then the policy, with a blank
            // line between each part.
            val message = "LEGO Education SPIKE 3.4.1\n\n${terms}\n\n${policy}"

            val d = Dialog(this)
            d.setContentView(R.layout.chinese_dialog)
            d.setCancelable(false)
            d.findViewById<TextView>(R.id.message).text = message
            d.findViewById<Button>(R.id.agree_button).setOnClickListener {
                // The stored flag makes every later onResume skip building the dialog.
                SharedPreferencesHelper.setHasAcceptedPrivacyDialog(this)
                d.dismiss()
            }
            d.findViewById<Button>(R.id.reject_button).setOnClickListener {
                finishAndRemoveTask()
            }
            d.show()
            privacyDialog = d
        }
    }

    override fun onPause() {
        super.onPause()
        GlobalScope.launch { onPauseCoroutine() }
    }

    private fun setDeviceOrientation() {
        // lock tablets in landscape
        if (DeviceHelper.getDeviceType(this)  == DeviceType.Tablet) {
            // Sensor landscape lets the tablet turn to either landscape direction but never to
            // portrait.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
    }

    private fun setupLayout() {
        // if started from clicking on file intent, remember url
        persistInitialProject(intent.data, true)

        // load splash URL
        splashWebView.apply {
            webViewClient = object: WebViewClient() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    FlipperLogger.d("MainActivity", "onPageStarted: ${url}");
                    super.onPageStarted(view, url, favicon)
                }
                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
                ) {
                    // The error is only passed on to the default handler. After an error,
                    // onPageFinished still decides whether startup goes on.
                    super.onReceivedError(view, request, error)
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    FlipperLogger.d("MainActivity", "onPageFinished: ${url}");
                    super.onPageFinished(view, url)

                    // This is the system's short animation duration in milliseconds.
                    val shortAnimationDuration = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()

                    // The animator starts by itself. Server startup waits for the fade-in to end,
                    // so the main view can only start after the splash is fully visible.
                    splashWebView.animate()
                        .alpha(1f)
                        .setDuration(shortAnimationDuration)
                        .withEndAction { this@MainActivity.setupWebView() }
                }
            }
            loadUrl("file:///android_asset/web/splash.html")
        }
    }

    private fun setupWebView() {
        // The WebSocket port must be known before the HTTP server starts, because WsPortListener
        // carries it to the main view.
        GlobalScope.launch {
            // start server and get port
            App.wsServer.start(this@MainActivity) { wsPort ->
                App.webServer.start(this@MainActivity, WsPortListener(this@MainActivity, wsPort))
            }
        }
    }

    /**
     * Close and stop the server
     */
    override fun onDestroy() {
        // Open connections are closed before either server is stopped.
        ConnectionManager.closeAllConnections()
        App.wsServer.stop()
        App.webServer.stop()
        super.onDestroy()
    }

    /**
     * Prevent back button from closing the app
     */
    override fun onBackPressed() {
        // super is not called, so the default back action, which would finish the activity, never
        // runs. The coroutine decides what happens.
        GlobalScope.launch { onBackPressedCoroutine() }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // A new intent without data is ignored.
        val intentData = intent?.data ?: return

        // A null result means the project could not be persisted. In that case nothing is sent,
        // and unlike the launch path, no permission request is made.
        val initialProject = ProjectHandler.persistInitialProject(this, intentData) ?: return

        // This asks the already running web app to open the newly persisted project.
        GlobalScope.launch {
            App.wsServer.notify(RPCNotification.ProjectsRequestOpen(RPCNotifyProjectsRequestOpenParams(
                projectIds = listOf(initialProject)
            )))
        }
    }

    /**
     * Persist initial project URI to be able to load later
     *
     * @param url Project URI
     */
    private fun persistInitialProject(url: Uri?, allowPermissionPrompt: Boolean) {
        if (url == null) {
            return
        }

        // On failure, the storage permission is requested once. If it is granted, the retry passes
        // false, so a second failure ends there with no further prompt or recursion.
        if (!ProjectHandler.tryPersistInitialProject(this, url)) {
            if (allowPermissionPrompt) {
                bgScope.launch {
                    if (permissionManager.ensureExternalStoragePermission()) {
                        persistInitialProject(url, false)
                    }
                }
            }
        }
    }

    /**
     * This class implements (Int) -> Unit so it can be passed to the web server as its port
     * callback. The HTTP port arrives as the argument, and the WebSocket port is fixed at
     * construction.
     */
    private inner class WsPortListener(private val activity: MainActivity,
                                       private val wsPort: Int) : (Int) -> Unit {
        override fun invoke(httpPort: Int) {
            // start main webview on the UI thread
            activity.mainWebView.post {
                // Revealing the view and starting the height provider happen only in the
                // completion callback, so the splash stays visible until the main view is ready.
                activity.hostApp.startWebview(activity.mainWebView, httpPort, wsPort) {
                    activity.mainWebView.alpha = 1f
                    activity.initHeightProvider()
                }
            }
        }
    }

    /**
     * Each call creates a new HeightProvider. Each height change sends the keyboard height and the
     * main view's current height, both as doubles.
     */
    fun initHeightProvider() {
        HeightProvider(this, object: HeightProvider.HeightListener {
            override fun onHeightChanged(keyboardHeight: Int) {
                GlobalScope.launch {
                    App.wsServer.notify(RPCNotification.HostKeyboardOverlay(RPCNotifyHostKeyboardOverlayParams(
                        height = keyboardHeight.toDouble(),
                        availableHeight = mainWebView.height.toDouble()
                    )))
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        FlipperLogger.d("MainActivity", "onActivityResult requestCode=${requestCode} resultcode=${resultCode}")
        // The result is forwarded so the helper can match the request code against requests it
        // started.
        activityManager.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        FlipperLogger.d("MainActivity", "onRequestPermissionsResult requestCode=${requestCode}")
        // The result is forwarded so the helper can resolve a pending request, such as the storage
        // check awaited in persistInitialProject.
        permissionManager.handlePermissionsResult(requestCode, permissions, grantResults)
    }
}
