/*
 * Configures the app's WebView and loads the local web app into it. startWebview clears cache and
 * history and installs two clients. The chrome client sends audio-capture permission requests
 * through the activity's permission manager. The web view client logs page events, reports SSL and
 * HTTP errors to Sentry and reacts when the renderer dies. startWebview then builds the start URL
 * with query parameters for the local web and websocket ports. It also publishes a second URL,
 * built on the device's first non-loopback IPv4 address, as the web server's debug URL.
 */
package com.alnolin.flipper.flipperandroid

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.alnolin.flipper.flipperandroid.helpers.SentryHelper

import java.net.Inet4Address
import java.net.NetworkInterface

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

internal const val TAG = "HostApp"
/**
 * matches() needs the whole path to fit, so /content/blt12.json matches but /content/blt12.json/x
 * does not.
 */
private val CONTENT_STACK_JSON_PATH_PATTERN = Regex("^/content/blt\\w*\\.json")

internal fun WebResourceRequest.isGet() = method == "GET"
/**
 * The nullable receiver lets a missing response count as not 404 instead of failing.
 */
internal fun WebResourceResponse?.isNotFound() = this != null && statusCode == 404
internal fun Uri.isFavIcon() = lastPathSegment == "favicon.ico"
internal fun Uri.isContentStackJson() =
    path?.matches(CONTENT_STACK_JSON_PATH_PATTERN) ?: false

class HostApp(private val mainActivity: MainActivity) {
    /**
     * The Main dispatcher applies permission results on the UI thread. SupervisorJob keeps one
     * failed coroutine from cancelling the others in this scope.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    fun handleWebViewAudioPermissionRequest(request: PermissionRequest) {
        // The WebView request stays unanswered until ensureAudioPermission returns. Only audio
        // capture is ever granted here, even if the request listed more. The Deferred from async
        // is discarded, so nothing waits on it.
        uiScope.async {
            val granted = mainActivity.permissionManager.ensureAudioPermission()
            if (granted) {
                request.grant(arrayOf(WEBKIT_AUDIO_PERMISSION))
            } else {
                request.deny()
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun startWebview(webview: WebView, webPort: Int, wsPort: Int, onDone: () -> Unit) {
        SentryHelper.setUserAgent(webview.settings.userAgentString)
        // clearCache(true) also removes disk files, so LOAD_CACHE_ELSE_NETWORK below still fetches
        // from the network on the first load.
        webview.clearCache(true)
        webview.clearHistory()
        webview.settings.javaScriptCanOpenWindowsAutomatically = true;
        webview.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        webview.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        webview.webChromeClient = object : FlipperWebChromeClient(mainActivity, webview) {
            override fun onPermissionRequest(request: PermissionRequest?) {
                FlipperLogger.d(TAG, "onPermissionRequest")
                // Requests that include audio capture go to the permission flow. Every other
                // request, including a null one, is denied at once.
                if (request?.resources?.contains(WEBKIT_AUDIO_PERMISSION) == true) {
                    handleWebViewAudioPermissionRequest(request);
                } else {
                    request?.deny()
                }
            }
        }
        WebView.setWebContentsDebuggingEnabled(false)
        webview.settings.javaScriptEnabled = true
        webview.settings.domStorageEnabled = true;
        webview.settings.allowUniversalAccessFromFileURLs = true;
        webview.settings.mediaPlaybackRequiresUserGesture = false;
        webview.webViewClient = object : WebViewClient() {
            private fun Uri.replacePort() =
                toString().replaceFirst(port.toString(), "PORT")

            private fun removeQueryParams(url: String) = run {
                if (url.contains("?")) {
                    url.split("?")[0]
                } else {
                    url
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                FlipperLogger.d(TAG, "onPageFinished: ${url}")
                // Runs on every finished page, not just the first load.
                onDone()
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                FlipperLogger.d(TAG, "onPageStarted url=${url}")
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                FlipperLogger.d(
                    TAG,
                    "onReceivedError url:${request?.url} errorCode: ${error?.errorCode}  description: ${error?.description}"
                )
                super.onReceivedError(view, request, error)
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                // Reported only when the error carries a URL. The default super behaviour then
                // cancels the load.
                error?.url?.let {
                    GlobalScope.launch {
                        SentryHelper.capture(TAG, "sslError ${removeQueryParams(it)}")
                    }
                }
                super.onReceivedSslError(view, handler, error)
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                // Null means the error is not reported. That covers favicon requests and GETs of
                // paths accepted by isContentStackJson that returned 404. For example, GET
                // /content/blt1.json with status 404 is ignored, while the same request with
                // status 500 is reported.
                val urlToLog = request?.url
                    ?.takeUnless { it.isFavIcon() }
                    ?.takeUnless { errorResponse.isNotFound() && request.isGet() && it.isContentStackJson() }

                if (urlToLog != null) {
                    GlobalScope.launch {
                        SentryHelper.capture(TAG, "httpError method=${request?.method} url=${urlToLog.replacePort()} statusCode=${errorResponse?.statusCode}")
                    }
                    super.onReceivedHttpError(view, request, errorResponse)
                } else {
                    FlipperLogger.i(TAG, "Ignoring: httpError method=${request?.method} url=${request?.url} statusCode=${errorResponse?.statusCode}")
                    super.onReceivedHttpError(view, request, errorResponse)
                }
            }

            override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail): Boolean {
                FlipperLogger.e(TAG, "onRenderProcessGone: detail=" + mapOf(
                    "didCrash" to detail.didCrash(),
                    "rendererPriorityAtExit" to detail.rendererPriorityAtExit(),
                ))
                // Returning true tells the WebView the app handled the loss; with false the system
                // kills the app process. Both follow-ups run on GlobalScope, off the main thread.
                return if (!detail.didCrash()) {
                    // Renderer was killed because the system ran out of memory.
                    GlobalScope.launch {
                        recoverFromRenderProcessGone()
                    }
                    // The app continues executing.
                    true
                } else {
                    GlobalScope.launch {
                        handleRenderProcessCrash()
                    }
                    // Renderer crashed because of an internal error, such as a memory
                    // access violation.
                    false
                }
            }

        }

        val localIp = getLocalIp()
        // Both conditions compare equal constants, so bootPort is always webPort and path is
        // always index.html.
        val bootPort = if ("localhost" == "localhost") webPort else 8080
        val path = if ("localhost" == "localhost") "index.html" else  ""
        // Null when no IPv4 address is found, and buildWebUrl then leaves out the debugUrl
        // parameter.
        val debugUrl = localIp?.let { "http://$it:$webPort/debug" }
        val url = buildWebUrl("localhost", path, bootPort, webPort, wsPort, debugUrl, SentryHelper.isEnabled(mainActivity))
        FlipperLogger.d(TAG, "Loading URL: $url")
        webview.loadUrl(url)
        FlipperLogger.d(TAG, "Debug URL: $debugUrl")
        // Uses the LAN address in place of localhost for webUrl and wsUrl and carries no debugUrl.
        // It falls back to an empty string when there is no local IP.
        App.webServer.debugUrl = localIp?.let { buildWebUrl(it, path, bootPort,  webPort, wsPort, null, SentryHelper.isEnabled(mainActivity)) } ?: ""
    }

    private fun buildWebUrl(
        localhost: String,
        path: String,
        bootPort: Int,
        webPort: Int,
        wsPort: Int,
        debugUrl: String?,
        sentryEnabled: Boolean
    ) =
        Uri.parse("http://localhost:${bootPort}/$path").buildUpon()
            .appendQueryParameter("appId", "spike")
            .appendQueryParameter("defaultLanguage", "en-US")
            .appendQueryParameter("webUrl", "http://$localhost:${webPort}")
            .appendQueryParameter("wsUrl", "ws://$localhost:$wsPort")
            .appendQueryParameter("fullVersion", "3.4.1")
            .apply {
                debugUrl?.let {
                    appendQueryParameter("debugUrl", it)
                }
                // Always present, as 1 or 0, so the page gets an explicit value either way.
                appendQueryParameter("sentryEnabled", if (sentryEnabled) "1" else "0")
            }
            .build()
            .toString()

    /**
     * Returns the first non-loopback IPv4 address in the order the interfaces are listed, skipping
     * IPv6. It returns null when none exists or the lookup throws.
     */
    private fun getLocalIp(): String? {
        try {
            val en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                val nif = en.nextElement()
                val inetAddresses = nif.getInetAddresses();
                while(inetAddresses.hasMoreElements()) {
                    val inetAddress = inetAddresses.nextElement();
                    if (!inetAddress.isLoopbackAddress && inetAddress is Inet4Address) {
                        return inetAddress.hostAddress
                    }
                }
            }
        } catch (ignored: Exception) {
        }
        return null
    }

    /**
     * The renderer was killed to free memory: the activity is recreated, so its web views and the
     * page come back.
     */
    private fun recoverFromRenderProcessGone() {
        SentryHelper.capture(TAG, "Render process gone; recreating the activity")
        // This runs from a GlobalScope coroutine, but recreate must run on the UI thread, so the
        // call is posted there.
        mainActivity.runOnUiThread { mainActivity.recreate() }
    }

    private fun handleRenderProcessCrash() {
        SentryHelper.capture(TAG, "Render process crashed")
    }

    companion object {
        /**
         * The resource string WebView puts in PermissionRequest.getResources() for microphone
         * capture. It is used both to route requests and to grant them.
         */
        const val WEBKIT_AUDIO_PERMISSION = "android.webkit.resource.AUDIO_CAPTURE"
    }
}
