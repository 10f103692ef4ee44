/*
 * Defines the shared base for hub connections, whose subclasses supply the transport through send,
 * close, open and isOpen. The two helpers turn transport events into notifications to
 * App.wsServer, keyed by params.device.id. Received bytes are sent on as a Base64 message
 * notification. A disconnect sends a disconnected notification and then removes the connection
 * from ConnectionManager under the same device id.
 */
package com.alnolin.flipper.flipperandroid.connectionmanager.connections.common

import android.content.Context
import android.util.Base64

import com.alnolin.flipper.flipperandroid.App
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCNotifyHubDidReceiveMessageParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCNotifyHubDisconnectedParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestHubConnectParams
import com.alnolin.flipper.flipperandroid.connectionmanager.ConnectionManager
import com.alnolin.flipper.flipperandroid.server.RPCNotification

abstract class BaseConnection(
    protected val context: Context,
    val params: RPCRequestHubConnectParams,
    val address: String,
) {

    abstract fun send(message: ByteArray, callback: (Int) -> Unit)
    abstract fun close()
    abstract fun open(context: Context, options: Any, callback: (BaseConnection?) -> Unit)

    abstract fun isOpen(): Boolean

    /**
     * Notifies first and then removes the entry from ConnectionManager, using the same device id
     * for both.
     */
    fun handleOnDisconnected() {
        App.wsServer.notify(
            RPCNotification.HubDisconnected(
                RPCNotifyHubDisconnectedParams(
                    deviceId = params.device.id
                )
            )
        )
        ConnectionManager.removeConnection(params.device.id)
    }

    /**
     * The raw bytes go out as Base64 text with the default flags.
     */
    fun handleIncoming(bytes: ByteArray) {
        App.wsServer.notify(
            RPCNotification.HubDidReceiveMessage(
                RPCNotifyHubDidReceiveMessageParams(
                    params.device.id,
                    Base64.encodeToString(bytes, Base64.DEFAULT)
                )
            )
        )
    }

}
