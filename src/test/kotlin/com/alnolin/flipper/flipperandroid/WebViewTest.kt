/*
 * Exercises the main web view's chrome and view clients through Robolectric shadows. It covers
 * microphone permission requests from the page, full-screen video, which HTTP errors get reported,
 * and how a render process exit is handled. Reports are observed as log entries under the tag
 * Capturing: HostApp, and turnUntil turns the looper until the asynchronous handling has run.
 */
package com.alnolin.flipper.flipperandroid

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import com.alnolin.flipper.flipperandroid.start.AppHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class WebViewTest {
    private val host = AppHost.start()
    private val webView = host.activity.mainWebView

    @After
    fun tearDown() = host.destroy()

    /**
     * A page request for the webkit audio resource that records whether it was granted, with which
     * resources, or denied.
     */
    private class AudioRequest : PermissionRequest() {
        var answer: String? = null
        override fun getOrigin(): Uri = Uri.parse("http://localhost/")
        override fun getResources() = arrayOf(HostApp.WEBKIT_AUDIO_PERMISSION)
        override fun grant(resources: Array<out String>) { answer = "granted ${resources.toList()}" }
        override fun deny() { answer = "denied" }
    }

    @Test
    fun audioCaptureIsGrantedOnlyWithRecordAudio() {
        val chrome = shadowOf(webView).webChromeClient
        val allowed = AudioRequest()
        // While RECORD_AUDIO is held, the request is granted with exactly the requested resource.
        chrome.onPermissionRequest(allowed)
        host.turnUntil(5_000) { allowed.answer != null }
        assertEquals("granted [${HostApp.WEBKIT_AUDIO_PERMISSION}]", allowed.answer)

        // Once RECORD_AUDIO is denied, the activity asks for it. The test answers that prompt with
        // a denial for every requested permission, and only then is the page's request denied.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val refused = AudioRequest()
        chrome.onPermissionRequest(refused)
        // Waits until the runtime permission request has been made.
        host.turnUntil(5_000) { shadowOf(host.activity).lastRequestedPermission != null }
        val asked = shadowOf(host.activity).lastRequestedPermission
        host.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        host.turnUntil(5_000) { refused.answer != null }
        assertEquals("denied", refused.answer)
    }

    @Test
    fun videoGoesFullScreenAndBack() {
        val chrome = shadowOf(webView).webChromeClient
        val decor = host.activity.window.decorView
        val video = View(host.activity)
        var hidden = false
        // Showing adds the video view to the decor view and sets the system UI flags. Hiding
        // removes the view and calls the callback.
        chrome.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden = true })
        assertSame(decor, video.parent)
        assertEquals(3846, decor.systemUiVisibility)
        chrome.onHideCustomView()
        assertNull(video.parent)
        assertTrue(hidden)
    }

    @Test
    fun httpErrorsAreReportedButFaviconsAndMissingContentJson() {
        val client = shadowOf(webView).webViewClient
        // Reports a failed sub-frame GET on the local server for the given path and status.
        fun error(path: String, status: Int) = client.onReceivedHttpError(webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse("http://localhost:${host.httpPort}$path")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }, WebResourceResponse("text/plain", "utf-8", status, "Status", emptyMap(), null))

        // Of these four errors, the favicon 404 and the 404 on a .json under /content are not
        // reported. The 500 on the same path and the 404 on index.html are, which makes two
        // reports.
        error("/favicon.ico", 404)
        error("/content/blt1a2.json", 404)
        error("/content/blt1a2.json", 500)
        error("/index.html", 404)
        host.turnUntil(5_000) { ShadowLog.getLogsForTag("Capturing: HostApp").size >= 2 }
        // Turns a little longer so that any extra report would have arrived before counting.
        host.turn(100)
        val reported = ShadowLog.getLogsForTag("Capturing: HostApp").map { it.msg }
        assertEquals(2, reported.size)
        assertTrue(reported.any { it.contains("/content/blt1a2.json statusCode=500") })
        assertTrue(reported.any { it.contains("/index.html statusCode=404") })
    }

    @Test
    fun aCrashedRendererIsReportedAndAKilledOneRecreatesTheActivity() {
        val client = shadowOf(webView).webViewClient
        // A render-gone detail whose didCrash answers as the argument says.
        fun gone(crashed: Boolean) = object : RenderProcessGoneDetail() {
            override fun didCrash() = crashed
            override fun rendererPriorityAtExit() = 0
        }
        // A crash returns false and is reported.
        assertEquals(false, client.onRenderProcessGone(webView, gone(crashed = true)))
        assertTrue(host.turnUntil(5_000) {
            ShadowLog.getLogsForTag("Capturing: HostApp").any { it.msg.contains("Render process crashed") }
        })
        val before = host.activity
        // A renderer that did not crash returns true, meaning the app handled it, and ends with
        // the old activity destroyed.
        assertEquals(true, client.onRenderProcessGone(webView, gone(crashed = false)))
        assertTrue(host.turnUntil(5_000) { before.isDestroyed })
    }
}
