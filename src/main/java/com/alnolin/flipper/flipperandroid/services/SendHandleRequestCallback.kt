/*
 * A function object handed over as the completion of a hub send; it turns the number of bytes
 * written into the JSON-RPC reply and calls reply once per invoke.
 */
package com.alnolin.flipper.flipperandroid.services

import com.alnolin.flipper.flipperandroid.jsonrpc.JSONRPC2Error
import com.alnolin.flipper.flipperandroid.server.RPCResponse

/**
 * Answers /hub/send once the connection reports how many bytes it wrote: success with an empty map,
 * or error 1 when none were written.
 */
class SendHandleRequestCallback(private val reply: (JSONRPC2Error?, RPCResponse?) -> Unit) : (Int) -> Unit {
    override fun invoke(bytesWritten: Int) {
        // Zero and negative counts are both treated as failure.
        if (bytesWritten > 0) {
            reply(null, RPCResponse.HubSend(mapOf()))
        } else {
            reply(JSONRPC2Error(1, "No bytes were sent"), null)
        }
    }
}
