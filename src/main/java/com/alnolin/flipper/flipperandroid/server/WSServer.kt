/*
 * Runs a JSON-RPC 2.0 WebSocket server on the loopback address with a system-chosen port, and
 * routes each request to a handler supplied by the app's services. start builds WSServerHandler
 * once. When the library calls onStart, every service's handlers go into the shared map keyed by
 * method, and the port is passed to the callback. onMessage parses each text frame, turns it into
 * an RPCRequest, looks up its handler and replies with the result or an error carrying the
 * request's id. notify pushes notifications to every connection, and when the last client
 * disconnects, USB scanning stops and all connections are closed.
 */
package com.alnolin.flipper.flipperandroid.server

import com.alnolin.flipper.flipperandroid.FlipperLogger
import com.alnolin.flipper.flipperandroid.MainActivity
import com.alnolin.flipper.flipperandroid.clientrpcapi.ClientAPIRequest
import com.alnolin.flipper.flipperandroid.clientrpcapi.HubConnectionType
import com.alnolin.flipper.flipperandroid.connectionmanager.ConnectionManager
import com.alnolin.flipper.flipperandroid.connectionmanager.ScanManager
import com.alnolin.flipper.flipperandroid.helpers.SentryHelper
import com.alnolin.flipper.flipperandroid.helpers.Serializers
import com.alnolin.flipper.flipperandroid.jsonrpc.JSONRPC2Error
import com.alnolin.flipper.flipperandroid.jsonrpc.JSONRPC2Notification
import com.alnolin.flipper.flipperandroid.jsonrpc.JSONRPC2ParseException
import com.alnolin.flipper.flipperandroid.jsonrpc.JSONRPC2Request
import com.alnolin.flipper.flipperandroid.jsonrpc.JSONRPC2Response
import com.alnolin.flipper.flipperandroid.services.AudioService
import com.alnolin.flipper.flipperandroid.services.ConfigurationService
import com.alnolin.flipper.flipperandroid.services.ContentService
import com.alnolin.flipper.flipperandroid.services.DeviceSetOrientationService
import com.alnolin.flipper.flipperandroid.services.HubService
import com.alnolin.flipper.flipperandroid.services.MiscService
import com.alnolin.flipper.flipperandroid.services.ProjectService
import com.alnolin.flipper.flipperandroid.services.PythonService
import com.alnolin.flipper.flipperandroid.services.SettingsService
import com.alnolin.flipper.flipperandroid.services.models.IRPCRequestHandler
import com.alnolin.flipper.flipperandroid.services.models.IService

import java.net.InetAddress
import java.net.InetSocketAddress

import org.java_websocket.WebSocket
import org.java_websocket.WebSocketImpl
import org.java_websocket.exceptions.WebsocketNotConnectedException
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

private const val TAG = "WSServer"

class WSServer {

    /**
     * Replaced on every call to start.
     */
    private var mainActivity: MainActivity? = null

    private var server: WSServerHandler? = null
    /**
     * Filled by registerAll when the server starts, and read by onMessage for every request.
     */
    private val handlers = mutableMapOf<ClientAPIRequest, IRPCRequestHandler>()

    fun start(mainActivity: MainActivity, cb: (port: Int) -> Unit) {
        FlipperLogger.d(TAG, "Starting")
        // The handler and its registration callback are created only once, and later calls reuse
        // them until stop clears server.
        if (server == null) {
            server = WSServerHandler { port ->
                FlipperLogger.d(TAG, "Started on port $port")
                registerAll(SettingsService(mainActivity))
                registerAll(SettingsService(mainActivity))
                registerAll(HubService(mainActivity))
                registerAll(ConfigurationService(mainActivity))
                registerAll(ProjectService(mainActivity))
                registerAll(ContentService(mainActivity))
                registerAll(PythonService(mainActivity))
                registerAll(MiscService(mainActivity))
                registerAll(DeviceSetOrientationService(mainActivity))
                registerAll(AudioService(mainActivity))
                cb(port)
            }
        }
        this.mainActivity = mainActivity
        // A running server will not fire onStart again, so its current port goes straight to cb.
        server?.apply {
            if (!isStarted) {
                start()
            } else {
                FlipperLogger.d(TAG, "Already started")
                cb(port)
            }
        }
    }

    fun stop() {
        // With server null, notify and resetConnectionLostTimer do nothing, and the next start
        // builds a fresh handler.
        server?.stop()
        server = null
    }

    fun resetConnectionLostTimer() {
        server?.resetConnectionLostTimer()
    }

    private fun registerAll(service: IService) {
        service.handlers.forEach {
            // A later service that declares the same method replaces the handler stored earlier.
            handlers[it.method] = it
        }
    }

    fun notify(rpcNotification: RPCNotification) {
        server?.apply {
            // Serializers turns the params into a map, which is sent under the method's string
            // value.
            val map = Serializers.convertToMap(rpcNotification.params)
            val jsonRPCNotification = JSONRPC2Notification(rpcNotification.method.value, map)
            notify(jsonRPCNotification)
        }
    }

    /**
     * Binding to port 0 on loopback lets the OS pick a free port, and only clients on the same
     * device can connect. The real port is known in onStart.
     */
    inner class WSServerHandler(val handleStart: (port: Int) -> Unit) : WebSocketServer(
        InetSocketAddress(InetAddress.getLoopbackAddress(), 0)
    ) {
        /**
         * Set once super.start returns. The port is reported separately through onStart.
         */
        var isStarted = false

        override fun start() {
            super.start()
            isStarted = true
        }

        fun resetConnectionLostTimer() {
            FlipperLogger.d(TAG, "Reset connection lost timer")
            try {
                // Marks every connection as having just answered a ping, so the lost-connection
                // check does not drop them, and then restarts the check. Failures are only logged.
                this@WSServerHandler.connections.map { connection -> (connection as? WebSocketImpl)?.updateLastPong() }
                this@WSServerHandler.startConnectionLostTimer()
            } catch (e: Exception) {
                FlipperLogger.e(TAG, "Failed to reset connection lost timer", e)
            }
        }

        fun notify(notification: JSONRPC2Notification) {
            // Sends the same serialized text to each client. A closed socket is logged and
            // skipped, so the remaining clients still get it.
            connections.forEach {
                try {
                    it.send(notification.toString())
                } catch (e: WebsocketNotConnectedException) {
                    FlipperLogger.e(TAG, "Can't emit on closed WebSocket")
                }
            }
        }

        override fun onOpen(conn: WebSocket?, handshake: ClientHandshake?) {
            FlipperLogger.d(TAG, "onOpen")
        }

        override fun onClose(conn: WebSocket?, code: Int, reason: String?, remote: Boolean) {
            FlipperLogger.d(TAG, "onClose: $code, \"$reason\", $remote")
            // All connections are closed
            if (this@WSServerHandler.connections.isEmpty()) {
                // Only when no client is left are USB scanning and all connections shut down.
                ScanManager.stopScanning(HubConnectionType.USB)
                ConnectionManager.closeAllConnections()
            }
        }

        override fun onError(conn: WebSocket?, exception: Exception?) {
            FlipperLogger.e(TAG, "onError ${exception?.message}")
        }

        override fun onMessage(conn: WebSocket?, message: String?) {
            if (message == null) {
                SentryHelper.capture(TAG, "Message was null")
                // A null frame is answered with plain text, not a JSON-RPC error.
                conn?.send("Message was null")
                return
            }

            val jsonRPC2: JSONRPC2Request = try {
                JSONRPC2Request.parse(message)
            } catch (e: JSONRPC2ParseException) {
                SentryHelper.capture(e, message)
                // Text that is not valid JSON-RPC is answered with the exception's text, because
                // no request id could be read.
                conn?.send(e.toString())
                return
            }

            // Valid JSON-RPC whose method or params cannot become an RPCRequest is answered with
            // INVALID_PARAMS and the request's id.
            val rpcRequest = try {
                RPCRequest.fromJSONRPC2Request(jsonRPC2)
            } catch (e: Exception) {
                // JSON is valid, must have failed to parse - maybe invalid value
                SentryHelper.capture(e)
                FlipperLogger.e(TAG, "Failed to parse RPC: $e at ${jsonRPC2.method}")
                if (conn?.isOpen == true) {
                    val response = JSONRPC2Response(JSONRPC2Error.INVALID_PARAMS, jsonRPC2.id)
                    conn.send(response.toString())
                } else {
                    SentryHelper.capture(TAG, "Server closed trying to send: INVALID_PARAMS")
                }
                return
            }

            // Unknown methods get METHOD_NOT_FOUND, sent only if the socket is still open.
            val handler = handlers[rpcRequest.method]

            if (handler == null) {
                FlipperLogger.e(TAG, "No RequestHandler for ${rpcRequest.method}")
                SentryHelper.capture(TAG, "No RequestHandler for ${rpcRequest.method}")
                if (conn?.isOpen == true) {
                    val response = JSONRPC2Response(JSONRPC2Error.METHOD_NOT_FOUND, jsonRPC2.id)
                    conn.send(response.toString())
                }
                return
            }

            // The handler answers through this callback, possibly later, so the socket's open
            // state is checked again before replying. An error takes precedence, and otherwise
            // data must be non-null, because its params become the result.
            handler.handleRequest(rpcRequest) { error, data ->
                val response = if (error != null) {
                    SentryHelper.capture(error)
                    JSONRPC2Response(error, jsonRPC2.id)
                } else {
                    JSONRPC2Response(data!!.params, jsonRPC2.id)
                }
                if (conn?.isOpen == true) {
                    conn.send(response.toString())
                } else {
                    SentryHelper.capture(TAG, "Server closed trying to send: $response")
                }
            }
        }

        override fun onStart() {
            // Called by the library once the socket is bound, so this.port holds the port the OS
            // picked for 0.
            handleStart(this.port)
        }
    }
}
