/*
 * Drives the audio RPC methods through RpcClient against an app started by AppHost, checking the
 * permission answers, the level notifications and recording. Each test gets a fresh host and
 * client, and tearDown closes the client before destroying the host. The granted test goes from
 * levels, to recording, to silence. The refused test denies RECORD_AUDIO on the shadow application
 * and then answers the runtime permission dialog as Deny through callDenying.
 */
package com.alnolin.flipper.flipperandroid

import android.Manifest
import android.content.pm.PackageManager
import com.alnolin.flipper.flipperandroid.start.AppHost
import com.fasterxml.jackson.databind.JsonNode
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AudioRpcTest {
    private val host = AppHost.start()
    private val client = RpcClient(host)

    @After
    fun tearDown() {
        client.closeBlocking()
        host.destroy()
    }

    /**
     * Waits up to 5 s for a "/audio/levelupdate" notification among the messages from index from
     * onward, and returns its params. Passing client.received.size skips every update already
     * seen.
     */
    private fun levelUpdateAfter(from: Int) =
        client.waitFor(5_000, "a level update", from) { it.path("method").asText() == "/audio/levelupdate" }.path("params")

    @Test
    fun recordingAndLevelsWithThePermission() {
        assertTrue(client.call("/audio/checkrecordingpermission").path("result").path("granted").asBoolean())
        // Stopping when nothing is recording is answered with error code 1, not a result.
        assertEquals(1, client.call("/audio/stoprecording").path("error").path("code").asInt())

        assertTrue(client.call("/audio/startreportinglevels").has("result"))
        // While only levels are reported, the first update carries time 0. The default of -1.0
        // makes a missing time fail the assertion instead of passing.
        assertEquals(0.0, levelUpdateAfter(0).path("time").asDouble(-1.0), 0.0)
        // Recording takes over from the levels; stopping the levels leaves it running.
        assertTrue(client.call("/audio/startrecording").has("result"))
        assertTrue(client.call("/audio/stopreportinglevels").has("result"))
        // An update after recording started reports a positive time even though level reporting
        // was stopped. So the updates now come from the recording.
        assertTrue(levelUpdateAfter(client.received.size).path("time").asDouble() > 0.0)

        val path = client.call("/audio/stoprecording").path("result").path("path").asText()
        // The path is the assertion message, so a failure shows the path that came back.
        assertTrue(path, path.endsWith(".wav") && File(path).parentFile == host.activity.cacheDir)

        // After the stop, 300 ms of looper turns must bring no further level update.
        val seen = client.received.size
        host.turn(300)
        assertTrue(client.received.drop(seen).none { it.path("method").asText() == "/audio/levelupdate" })
    }

    /** Sends the call, answers the permission request as a user tapping Deny, returns the answer. */
    private fun callDenying(id: Int, method: String): JsonNode {
        // Keeps the last request from before the send, so the wait below can spot a new one by
        // reference.
        val shadow = shadowOf(host.activity)
        val before = shadow.lastRequestedPermission
        client.send("""{"jsonrpc":"2.0","id":$id,"method":"$method","params":{}}""")
        // The answer only arrives after a permission result, so the main looper is turned until
        // the request shows up.
        assertTrue(host.turnUntil(5_000) { shadow.lastRequestedPermission !== before })
        val request = shadow.lastRequestedPermission
        assertTrue(Manifest.permission.RECORD_AUDIO in request.requestedPermissions)
        // Every requested permission gets PERMISSION_DENIED, the same result a Deny tap delivers.
        host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        // Matches on id, because notifications may arrive before the answer.
        return client.waitFor(5_000, "an answer to $method") { it.path("id").asInt() == id }
    }

    @Test
    fun refusedPermissionAnswersFalseAndRecordsNothing() {
        // With the permission denied, the app has to ask at run time, which is the request
        // callDenying answers.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO)
        // A default of true makes a missing granted field fail instead of pass.
        assertFalse(callDenying(101, "/audio/checkrecordingpermission").path("result").path("granted").asBoolean(true))
        assertEquals(1, callDenying(102, "/audio/startrecording").path("error").path("code").asInt())
        // A refused start must never lead to level updates.
        assertFalse(client.hasNotification("/audio/levelupdate"))
    }
}
