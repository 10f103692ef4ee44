/*
 * Serves the hub-related RPC methods: sending bytes to a connection, starting and stopping scans,
 * listing, validating, opening and closing connections, and keeping the screen on during a
 * firmware update. Each inner handler is bound to one ClientAPIRequest method and casts the
 * request params to the type it expects. It then hands the work to ConnectionManager, ScanManager
 * or SleepHelper and answers through the reply callback, passing either an error or a response.
 * The only shared state is the MainActivity given to the service, which serves as the Android
 * context for scanning, validation, connecting and the screen lock. Every error created here uses
 * code 1.
 */
package com.alnolin.flipper.flipperandroid.services

import android.util.Base64

import com.alnolin.flipper.flipperandroid.FlipperLogger
import com.alnolin.flipper.flipperandroid.MainActivity
import com.alnolin.flipper.flipperandroid.clientrpcapi.ClientAPIRequest
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestHubConnectParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestHubDisconnectParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestHubFirmwareUpdatingParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestHubSendParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestHubStartScanParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestHubStopScanParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCResponseHubConnectParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCResponseHubConnectionsValidateParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCResponseHubDisconnectParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCResponseHubFirmwareUpdatingParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCResponseHubGetConnectionsParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCResponseHubStartScanParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCResponseHubStopScanParams
import com.alnolin.flipper.flipperandroid.connectionmanager.ConnectionManager
import com.alnolin.flipper.flipperandroid.connectionmanager.ScanManager
import com.alnolin.flipper.flipperandroid.helpers.SleepHelper
import com.alnolin.flipper.flipperandroid.jsonrpc.JSONRPC2Error
import com.alnolin.flipper.flipperandroid.server.RPCRequest
import com.alnolin.flipper.flipperandroid.server.RPCResponse
import com.alnolin.flipper.flipperandroid.services.models.IRPCRequestHandler
import com.alnolin.flipper.flipperandroid.services.models.IService

class HubService(private val mainActivity: MainActivity) : IService() {
    /**
     * Each entry pairs one method with its handler, so an inner handler class that is not listed
     * here is left out of handlers.
     */
    override val handlers = listOf(SendHandler(), StartScanHandler(), StopScanHandler(),
                                   GetConnectionsHandler(), ConnectionsValidateHandler(), ConnectHandler(), DisconnectHandler(),
                                   FirmwareUpdatingHandler())

    inner class SendHandler : IRPCRequestHandler {
        override val method = ClientAPIRequest.HubSend

        override fun handleRequest(rpcRequest: RPCRequest, reply: (JSONRPC2Error?, RPCResponse?) -> Unit) {
            // The cast throws ClassCastException if the params are of another type, and this
            // method does not catch it.
            val params = rpcRequest.params as RPCRequestHubSendParams
            // An unknown id gives null, which is answered with the error below instead of a send.
            val connection = ConnectionManager.getConnection(params.id)

            if(connection != null) {
                // The message is decoded as standard Base64 text into the raw bytes sent to the
                // hub.
                val bytesData = Base64.decode(params.message, Base64.DEFAULT)
                // Reply is handed to SendHandleRequestCallback instead of being called here, so
                // the outcome of the send is reported from that callback.
                connection.send(bytesData, SendHandleRequestCallback(reply))
            } else {
                // For id 3 the message reads "No connection with id:3".
                reply(JSONRPC2Error(1, "No connection with id:${params.id}"), null)
            }
        }
    }

    inner class StartScanHandler : IRPCRequestHandler {
        override val method = ClientAPIRequest.HubStartscan

        override fun handleRequest(rpcRequest: RPCRequest, reply: (JSONRPC2Error?, RPCResponse?) -> Unit) {
            val params = rpcRequest.params as RPCRequestHubStartScanParams
            try {
                // Only an IllegalArgumentException from startScanning becomes a JSON-RPC error;
                // any other exception propagates out of handleRequest.
                ScanManager.startScanning(mainActivity, params)
                reply(null, RPCResponse.HubStartScan(RPCResponseHubStartScanParams(mapOf())))
            } catch (ex: IllegalArgumentException) {
                // ex.message may be null, in which case the error carries no text.
                reply(JSONRPC2Error(1, ex.message), null)
            }
        }
    }

    inner class StopScanHandler : IRPCRequestHandler {
        override val method = ClientAPIRequest.HubStopscan

        override fun handleRequest(rpcRequest: RPCRequest, reply: (JSONRPC2Error?, RPCResponse?) -> Unit) {
            val params = rpcRequest.params as RPCRequestHubStopScanParams
            try {
                // Only params.type is used to choose which scan to stop; failures are mapped to
                // errors the same way as for starting a scan.
                ScanManager.stopScanning(params.type)
                reply(null, RPCResponse.HubStopScan(RPCResponseHubStopScanParams(mapOf())))
            } catch (ex: IllegalArgumentException) {
                reply(JSONRPC2Error(1, ex.message), null)
            }
        }
    }

    inner class GetConnectionsHandler : IRPCRequestHandler {
        override val method = ClientAPIRequest.HubConnections

        override fun handleRequest(rpcRequest: RPCRequest, reply: (JSONRPC2Error?, RPCResponse?) -> Unit) {
            // Takes no params and reports every connection ConnectionManager returns.
            val connections = ConnectionManager.getConnections()
            reply(null, RPCResponse.HubGetConnections(RPCResponseHubGetConnectionsParams(connections)))
        }
    }

    inner class ConnectionsValidateHandler : IRPCRequestHandler {
        override val method = ClientAPIRequest.HubConnectionsValidate

        override fun handleRequest(rpcRequest: RPCRequest, reply: (JSONRPC2Error?, RPCResponse?) -> Unit) {
            // The success reply is sent only after validateConnections returns.
            ConnectionManager.validateConnections(mainActivity)
            reply(null, RPCResponse.HubConnectionsValidate(RPCResponseHubConnectionsValidateParams(mapOf())))
        }
    }

    inner class ConnectHandler : IRPCRequestHandler {
        override val method = ClientAPIRequest.HubConnect

        override fun handleRequest(rpcRequest: RPCRequest, reply: (JSONRPC2Error?, RPCResponse?) -> Unit) {
            val params = rpcRequest.params as RPCRequestHubConnectParams
            FlipperLogger.d("HubService", "Handling $method with params: $params")
            try {
                // A normal outcome arrives through the isSuccess callback, which sends exactly one
                // reply for either true or false.
                ConnectionManager.connectDevice(mainActivity, params) { isSuccess ->
                    if(isSuccess) {
                        reply(null, RPCResponse.HubConnect(RPCResponseHubConnectParams(mapOf())))
                    } else {
                        reply(JSONRPC2Error(1, "Connection failed (success=false)"), null)
                    }
                }
            } catch (ex: Exception) {
                FlipperLogger.w("HubService", ex)
                // The message embeds ex.toString(), so it includes the exception class name as
                // well as its message.
                reply(JSONRPC2Error(1, "Connection failed: $ex"), null)
            }
        }
    }

    inner class DisconnectHandler : IRPCRequestHandler {
        override val method = ClientAPIRequest.HubDisconnect

        override fun handleRequest(rpcRequest: RPCRequest, reply: (JSONRPC2Error?, RPCResponse?) -> Unit) {
            val params = rpcRequest.params as RPCRequestHubDisconnectParams
            // The reply is a success whether or not a connection with this id existed, because
            // nothing here checks.
            ConnectionManager.disconnectDevice(params.id)

            reply(null, RPCResponse.HubDisconnect(RPCResponseHubDisconnectParams(mapOf())))
        }
    }

    inner class FirmwareUpdatingHandler : IRPCRequestHandler {
        override val method = ClientAPIRequest.HubUpdatingFirmware

        override fun handleRequest(rpcRequest: RPCRequest, reply: (JSONRPC2Error?, RPCResponse?) -> Unit) {
            val params = rpcRequest.params as RPCRequestHubFirmwareUpdatingParams
            // expectedDuration is widened to Long for tryKeepScreenOn.
            SleepHelper.tryKeepScreenOn(mainActivity, params.expectedDuration.toLong())

            reply(null, RPCResponse.HubFirmwareUpdating(RPCResponseHubFirmwareUpdatingParams(mapOf())))
        }
    }
}
