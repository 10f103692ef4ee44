/*
 * The contract every service handler meets: method names the request it serves, and handleRequest
 * receives the parsed request together with the reply callback that completes it.
 */
package com.alnolin.flipper.flipperandroid.services.models

import com.alnolin.flipper.flipperandroid.clientrpcapi.ClientAPIRequest
import com.alnolin.flipper.flipperandroid.jsonrpc.JSONRPC2Error
import com.alnolin.flipper.flipperandroid.server.RPCRequest
import com.alnolin.flipper.flipperandroid.server.RPCResponse

/**
 * Answers one method. reply is called once, with an error or with a response, now or later from
 * any thread.
 */
interface IRPCRequestHandler {
    val method: ClientAPIRequest

    fun handleRequest(rpcRequest: RPCRequest, reply: (JSONRPC2Error?, RPCResponse?) -> Unit)
}
