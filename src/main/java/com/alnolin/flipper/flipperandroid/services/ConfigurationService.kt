/*
 * Serves the single configuration method. The handler works synchronously on the thread that calls
 * handleRequest, with no switch to the main thread as in AudioService.
 */
package com.alnolin.flipper.flipperandroid.services

import com.alnolin.flipper.flipperandroid.MainActivity
import com.alnolin.flipper.flipperandroid.clientrpcapi.ClientAPIRequest
import com.alnolin.flipper.flipperandroid.configuration.ConfigurationHandler
import com.alnolin.flipper.flipperandroid.jsonrpc.JSONRPC2Error
import com.alnolin.flipper.flipperandroid.server.RPCRequest
import com.alnolin.flipper.flipperandroid.server.RPCResponse
import com.alnolin.flipper.flipperandroid.services.models.IRPCRequestHandler
import com.alnolin.flipper.flipperandroid.services.models.IService

class ConfigurationService(private val mainActivity: MainActivity) : IService() {
    override val handlers = listOf(RequestHandler())

    inner class RequestHandler : IRPCRequestHandler {
        override val method = ClientAPIRequest.ConfigurationRequest

        // The configuration itself goes out as /configuration/changed; the answer is empty.
        override fun handleRequest(rpcRequest: RPCRequest, reply: (JSONRPC2Error?, RPCResponse?) -> Unit) {
            // Called before reply, so the emit has been started by the time the answer goes out;
            // if it throws, the exception leaves this method and reply is not called.
            ConfigurationHandler.emitCurrent(mainActivity)
            reply(null, RPCResponse.ConfigurationRequest(mapOf()))
        }
    }
}
