/*
 * Checks the small device and misc RPC methods on one client: orientation requests, reading the
 * clipboard into a paste notification, the rating request, and moving the task to the back.
 */
package com.alnolin.flipper.flipperandroid

import android.content.ClipData
import android.content.ClipboardManager
import android.content.pm.ActivityInfo
import com.alnolin.flipper.flipperandroid.start.AppHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceMiscRpcTest {
    private val host = AppHost.start()

    @After
    fun tearDown() = host.destroy()

    @Test
    fun orientationPasteRatingAndMoveBack() {
        val activity = host.activity
        val client = RpcClient(host)
        // Each orientation name maps to an ActivityInfo constant; "any" maps to UNSPECIFIED.
        for ((value, expected) in listOf("landscapeRight" to ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
                                         "any" to ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)) {
            assertTrue(client.call("device/setorientation", mapOf("orientation" to value)).has("result"))
            // The change lands after the answer, so the test turns the looper until
            // requestedOrientation matches.
            assertTrue(value, host.turnUntil(5_000) { activity.requestedOrientation == expected })
        }

        // Puts text on the clipboard service.
        activity.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("code", "print('hi')"))
        assertTrue(client.call("/python/triggerpaste").has("result"))
        // triggerpaste answers first, then sends the clipboard text in a "/python/paste"
        // notification.
        assertEquals("print('hi')", client.notification("/python/paste").path("text").asText())

        // Without the Play Store the review request fails; the call is answered all the same.
        assertTrue(client.call("/misc/requestrating").has("result"))

        // Checked false first, so the true after the call is due to the call.
        assertFalse(shadowOf(activity).isTaskMovedToBack)
        assertTrue(client.call("/misc/moveAppBack").has("result"))
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        client.closeBlocking()
    }
}
