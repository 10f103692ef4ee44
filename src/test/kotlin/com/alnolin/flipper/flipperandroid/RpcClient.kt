/*
 * Test helper that speaks JSON-RPC to the app. Each call takes a fresh id and waits by turning the
 * host's looper until a message with that id is in the received list. Notifications are taken in
 * order through the cursor seen, so each one is returned only once. Messages arrive on the
 * WebSocket library's thread and are parsed with the app's shared mapper before being appended.
 */
package com.alnolin.flipper.flipperandroid

import com.alnolin.flipper.flipperandroid.clientrpcapi.mapper
import com.alnolin.flipper.flipperandroid.start.AppHost
import com.fasterxml.jackson.databind.JsonNode
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake

/**
 * A web client's WebSocket to the app: JSON-RPC calls and the notifications pushed to it. Waiting
 * turns the app's main looper, as the device would keep running.
 */
class RpcClient(private val host: AppHost) : WebSocketClient(URI("ws://127.0.0.1:${host.wsPort}")) {
    /**
     * Every parsed message, answers and notifications alike, in arrival order; written on the
     * socket thread and read by the test, hence copy-on-write.
     */
    val received = CopyOnWriteArrayList<JsonNode>()
    /**
     * Incremented before use, so the first call gets id 1.
     */
    private val ids = AtomicInteger()
    /**
     * Index just past the last notification taken; only notification moves it.
     */
    private var seen = 0

    init {
        // Connects in the constructor, so a client can make calls as soon as it is built;
        // construction fails after ten seconds without a connection.
        check(connectBlocking(10, TimeUnit.SECONDS)) { "WebSocket did not connect" }
    }

    override fun onOpen(handshakedata: ServerHandshake?) {}
    override fun onMessage(message: String) {
        received.add(mapper.readTree(message))
    }
    override fun onClose(code: Int, reason: String?, remote: Boolean) {}
    override fun onError(ex: Exception?) {}

    /**
     * Sends one request, its params as the "values" object, and returns the whole response.
     */
    fun call(method: String, values: Any = emptyMap<String, Any>(), timeoutMs: Long = 10_000): JsonNode {
        val id = ids.incrementAndGet()
        send(mapper.writeValueAsString(mapOf("jsonrpc" to "2.0", "id" to id, "method" to method,
                                             "params" to mapOf("values" to values))))
        // A message without an id reads as -1, so notifications never match an answer.
        return waitFor(timeoutMs, "an answer to $method") { it.path("id").asInt(-1) == id }
    }

    /**
     * The params of the next notification of this method after those already taken.
     */
    fun notification(method: String, timeoutMs: Long = 10_000): JsonNode {
        val found = waitFor(timeoutMs, "notification $method", seen) { it.path("method").asText() == method }
        // Finds the found node's index by identity from seen onward, since equal notifications may
        // repeat. For example, with seen at 2 and the match at index 4, seen becomes 5.
        seen = (seen until received.size).first { received[it] === found } + 1
        return found.path("params")
    }

    /**
     * Looks only at what has already arrived, without turning the looper.
     */
    fun hasNotification(method: String) = received.drop(seen).any { it.path("method").asText() == method }

    /**
     * Skips the first from messages. When nothing matches before the timeout, it throws an
     * AssertionError listing everything received.
     */
    fun waitFor(timeoutMs: Long, what: String, from: Int = 0, match: (JsonNode) -> Boolean): JsonNode {
        var found: JsonNode? = null
        host.turnUntil(timeoutMs) {
            // Re-scanned on every check, since the list grows while the looper turns.
            found = received.drop(from).firstOrNull(match)
            found != null
        }
        return found ?: throw AssertionError("No $what; received: $received")
    }
}
