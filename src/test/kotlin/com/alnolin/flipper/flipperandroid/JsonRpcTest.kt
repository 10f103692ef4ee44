/*
 * Drives the app's JSON-RPC WebSocket end to end. It sends a ping, then a raw frame that is not
 * valid JSON, then requests with missing or bad params and an unknown method. It checks the
 * standard JSON-RPC error codes and that the same connection still answers afterwards.
 */
package com.alnolin.flipper.flipperandroid

import com.alnolin.flipper.flipperandroid.start.AppHost
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JsonRpcTest {
    private val host = AppHost.start()

    @After
    fun tearDown() = host.destroy()

    @Test
    fun pingAndTheErrorAnswers() {
        val client = RpcClient(host)
        val ping = client.call("/ping")
        assertTrue(ping.path("result").isObject)
        assertTrue(ping.path("error").isMissingNode)

        // Not JSON at all: the parse error's text comes back as it is.
        val raw = object : WebSocketClient(URI("ws://127.0.0.1:${host.wsPort}")) {
            // Written on the WebSocket library's read thread and read by the test thread, hence a
            // thread-safe list.
            val texts = CopyOnWriteArrayList<String>()
            override fun onOpen(handshakedata: ServerHandshake?) {}
            override fun onMessage(message: String) { texts.add(message) }
            override fun onClose(code: Int, reason: String?, remote: Boolean) {}
            override fun onError(ex: Exception?) {}
        }
        assertTrue(raw.connectBlocking(10, TimeUnit.SECONDS))
        // A truncated object with no closing brace, so the server's JSON-RPC parser rejects it.
        raw.send("{\"jsonrpc\": \"2.0\", \"id\": 1, ")
        assertTrue(host.turnUntil(10_000) { raw.texts.isNotEmpty() })
        // The received text is passed as the assertion message, so a failure shows what came back.
        assertTrue(raw.texts[0], raw.texts[0].contains("JSONRPC2ParseException: Invalid JSON"))
        raw.closeBlocking()

        // Openlink gets no values, so it answers -32602 (invalid params). The id is 2 because this
        // client's counter gave 1 to the ping, and the raw socket's frame never went through that
        // counter.
        val missing = client.call("/content/openlink")
        assertEquals(-32602, missing.path("error").path("code").asInt())
        assertEquals(2, missing.path("id").asInt())
        // The error is -32602 and not -32601, so a path without the leading slash still reaches
        // the method, and an orientation outside the accepted values counts as invalid params.
        val badEnum = client.call("device/setorientation", mapOf("orientation" to "upsideDown"))
        assertEquals(-32602, badEnum.path("error").path("code").asInt())
        // -32601 is the JSON-RPC code for an unknown method.
        assertEquals(-32601, client.call("/menu/showProjectItems").path("error").path("code").asInt())
        // The earlier errors leave the connection open and answering.
        assertTrue(client.call("/ping").has("result"))
        client.closeBlocking()
    }
}
