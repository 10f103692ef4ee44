/*
 * Checks start-up. The URL the main web view loads carries the local HTTP and WebSocket addresses
 * and the app parameters. The HTTP server answers index.html and redirects /debug, and the
 * WebSocket answers a ping.
 */
package com.alnolin.flipper.flipperandroid

import com.alnolin.flipper.flipperandroid.start.AppHost
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val host = AppHost.start()

    @After
    fun tearDown() = host.destroy()

    @Test
    fun startServesTheClientAndPointsTheMainWebViewAtIt() {
        val url = host.mainUrl
        assertEquals("/index.html", url.path)
        assertEquals("spike", url.getQueryParameter("appId"))
        assertEquals("http://localhost:${host.httpPort}", url.getQueryParameter("webUrl"))
        assertEquals("ws://localhost:${host.wsPort}", url.getQueryParameter("wsUrl"))
        assertEquals("3.4.1", url.getQueryParameter("fullVersion"))
        // Only checked to be 0 or 1.
        assertTrue(url.getQueryParameter("sentryEnabled") in listOf("0", "1"))

        val index = URL("http://127.0.0.1:${host.httpPort}/index.html").openConnection() as HttpURLConnection
        assertEquals(200, index.responseCode)

        val debug = URL("http://127.0.0.1:${host.httpPort}/debug").openConnection() as HttpURLConnection
        // Redirects are not followed, so the 301 and its Location header can be read.
        debug.instanceFollowRedirects = false
        assertEquals(301, debug.responseCode)
        assertEquals(App.webServer.debugUrl, debug.getHeaderField("Location"))

        val client = RpcClient(host)
        assertTrue(client.call("/ping").has("result"))
        client.closeBlocking()
    }
}
