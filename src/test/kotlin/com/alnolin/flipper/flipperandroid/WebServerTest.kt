/*
 * Checks that the HTTP server serves files from the web assets folder with an HTML type, and 404
 * for absent ones. It also checks that POST /v1/sentryEnabled switches the stored flag that
 * SentryHelper reads.
 */
package com.alnolin.flipper.flipperandroid

import com.alnolin.flipper.flipperandroid.helpers.SentryHelper
import com.alnolin.flipper.flipperandroid.start.AppHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebServerTest {
    private val host = AppHost.start()
    private val http = HttpClient(host)

    @After
    fun tearDown() = host.destroy()

    @Test
    fun servesWebAssetsAndStoresTheSentryFlag() {
        val index = http.get("/index.html")
        assertEquals(200, index.code)
        assertTrue(index.type!!.startsWith("text/html"))
        assertEquals(host.activity.assets.open("web/index.html").readBytes().toList(), index.body.toList())
        assertEquals(404, http.get("/missing.js").code)

        // The flag starts enabled.
        assertTrue(SentryHelper.isEnabled(host.activity))
        assertEquals(200, http.post("/v1/sentryEnabled", """{"enabled": false}""".toByteArray(), "application/json").code)
        assertFalse(SentryHelper.isEnabled(host.activity))
        assertEquals(200, http.post("/v1/sentryEnabled", """{"enabled": true}""".toByteArray(), "application/json").code)
        assertTrue(SentryHelper.isEnabled(host.activity))
        // A bare word is not valid JSON, so the post gives 500 and the flag keeps its last value.
        val bad = http.post("/v1/sentryEnabled", "enabled".toByteArray(), "application/json")
        assertEquals(500, bad.code)
        assertTrue(SentryHelper.isEnabled(host.activity))
    }
}
