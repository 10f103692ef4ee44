/*
 * Exposes one RPC handler that, when the client asks for a paste trigger, reads the first item of
 * the Android clipboard and pushes its text to the client as a PythonPaste notification over the
 * app's WebSocket server. The handler replies with an empty response without waiting for the
 * clipboard read, which runs in a coroutine on the main thread. No notification is sent when the
 * clipboard has no clip. The service's handler list registers only this handler.
 */
package com.alnolin.flipper.flipperandroid.services

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.alnolin.flipper.flipperandroid.App
import com.alnolin.flipper.flipperandroid.MainActivity
import com.alnolin.flipper.flipperandroid.clientrpcapi.ClientAPIRequest
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCNotifyPythonPasteParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCResponsePythonTriggerPasteParams
import com.alnolin.flipper.flipperandroid.jsonrpc.JSONRPC2Error
import com.alnolin.flipper.flipperandroid.server.RPCNotification
import com.alnolin.flipper.flipperandroid.server.RPCRequest
import com.alnolin.flipper.flipperandroid.server.RPCResponse
import com.alnolin.flipper.flipperandroid.services.models.IRPCRequestHandler
import com.alnolin.flipper.flipperandroid.services.models.IService
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PythonService(private val context: MainActivity): IService() {

    inner class PasteHandler : IRPCRequestHandler {

        override val method = ClientAPIRequest.PythonTriggerpaste

        @OptIn(DelicateCoroutinesApi::class)
        override fun handleRequest(rpcRequest: RPCRequest, reply: (JSONRPC2Error?, RPCResponse?) -> Unit) {
            // The coroutine is launched on Dispatchers.Main, and handleRequest goes on to reply
            // without waiting for it to finish.
            GlobalScope.launch(Dispatchers.Main) {
                val clipboard: ClipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // Only item 0 is read; a null primary clip gives a null item, so the let block
                // below is skipped.
                val item: ClipData.Item? = clipboard.primaryClip?.getItemAt(0)

                item?.let {
                    val text = it.text.toString()
                    App.wsServer.notify(
                        RPCNotification.PythonPaste(
                            RPCNotifyPythonPasteParams(
                                text
                            )
                        )
                    )
                }
            }
            // The reply carries an empty map whether or not clipboard text is found.
            reply(null, RPCResponse.PythonTriggerPaste(RPCResponsePythonTriggerPasteParams(emptyMap())))

        }
    }

    override val handlers: List<PasteHandler> = listOf(PasteHandler())

}
