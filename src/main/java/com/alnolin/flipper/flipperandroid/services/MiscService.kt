/*
 * Serves three small RPC methods: asking for an app rating, sending the app to the background, and
 * answering pings. The rating and move-back handlers launch GlobalScope coroutines on
 * Dispatchers.Main and reply from there, so handleRequest returns before they answer. Ping replies
 * straight away.
 */
package com.alnolin.flipper.flipperandroid.services

import com.alnolin.flipper.flipperandroid.MainActivity
import com.alnolin.flipper.flipperandroid.clientrpcapi.ClientAPIRequest
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCResponseMiscPingParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCResponseMoveAppBackParams
import com.alnolin.flipper.flipperandroid.jsonrpc.JSONRPC2Error
import com.alnolin.flipper.flipperandroid.server.RPCRequest
import com.alnolin.flipper.flipperandroid.server.RPCResponse
import com.alnolin.flipper.flipperandroid.services.models.IRPCRequestHandler
import com.alnolin.flipper.flipperandroid.services.models.IService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MiscService(val mainActivity: MainActivity) : IService() {
    override val handlers = listOf(RequestRatingAction(), MoveBackAction(), Ping())

    inner class RequestRatingAction : IRPCRequestHandler {
        override val method = ClientAPIRequest.MiscRequestrating

        override fun handleRequest(rpcRequest: RPCRequest, reply: (JSONRPC2Error?, RPCResponse?) -> Unit) {
            // The rating flow has to run on the main thread
            GlobalScope.launch(Dispatchers.Main) {
                // The reply callback is passed on, so the rating coroutine sends the answer.
                MiscServiceRequestRatingCoroutine(this@MiscService, reply)
            }
        }
    }

    inner class MoveBackAction : IRPCRequestHandler {
        override val method = ClientAPIRequest.MiscMoveAppBack

        override fun handleRequest(rpcRequest: RPCRequest, reply: (JSONRPC2Error?, RPCResponse?) -> Unit) {
            GlobalScope.launch(Dispatchers.Main) {
                // Passing true moves the whole task back even when this activity is not the root
                // of its task; the reply follows on the same main-thread coroutine.
                mainActivity.moveTaskToBack(true)
                reply(null, RPCResponse.MoveAppBack(RPCResponseMoveAppBackParams(mapOf())))
            }
        }
    }

    inner class Ping : IRPCRequestHandler {
        override val method = ClientAPIRequest.Ping

        override fun handleRequest(rpcRequest: RPCRequest, reply: (JSONRPC2Error?, RPCResponse?) -> Unit) {
            // A ping carries no data, and an empty map marks success.
            reply(null, RPCResponse.MiscPing(RPCResponseMiscPingParams(mapOf())))
        }
    }
}
