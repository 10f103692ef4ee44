/*
 * Handles the set-orientation RPC by mapping the requested DeviceOrientation to an ActivityInfo
 * screen-orientation constant and assigning it to the main activity. The mapping and the
 * assignment are posted to the main dispatcher through GlobalScope. The success reply goes out
 * straight away on the calling thread, so the client can receive it before the orientation has
 * actually been applied.
 */
package com.alnolin.flipper.flipperandroid.services

import android.content.pm.ActivityInfo

import com.alnolin.flipper.flipperandroid.FlipperLogger
import com.alnolin.flipper.flipperandroid.MainActivity
import com.alnolin.flipper.flipperandroid.clientrpcapi.ClientAPIRequest
import com.alnolin.flipper.flipperandroid.clientrpcapi.DeviceOrientation
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestDeviceSetOrientationParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCResponseDeviceSetOrientationParams
import com.alnolin.flipper.flipperandroid.jsonrpc.JSONRPC2Error
import com.alnolin.flipper.flipperandroid.server.RPCRequest
import com.alnolin.flipper.flipperandroid.server.RPCResponse
import com.alnolin.flipper.flipperandroid.services.models.IRPCRequestHandler
import com.alnolin.flipper.flipperandroid.services.models.IService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DeviceSetOrientationService(private val mainActivity: MainActivity) :
    IService() {
    /**
     * A getter rather than a stored value, so every read builds a new list holding a new handler
     * instance.
     */
    override val handlers: List<IRPCRequestHandler>
        get() = listOf(
            OrientationService()
        )

    inner class OrientationService : IRPCRequestHandler {
        override val method: ClientAPIRequest = ClientAPIRequest.DeviceSetorientation

        override fun handleRequest(
            rpcRequest: RPCRequest,
            reply: (JSONRPC2Error?, RPCResponse?) -> Unit
        ) {
            val params = rpcRequest.params as RPCRequestDeviceSetOrientationParams

            // The launch moves the mapping and the activity update onto the main dispatcher.
            // handleRequest does not wait for that work before it returns.
            GlobalScope.launch(Dispatchers.Main) {
                // The when has no else branch and its value is used, so the compiler requires
                // these four cases to cover every DeviceOrientation. For example, LandscapeRight
                // maps to SCREEN_ORIENTATION_REVERSE_LANDSCAPE, LandscapeLeft to
                // SCREEN_ORIENTATION_LANDSCAPE, and DeviceOrientationAny to
                // SCREEN_ORIENTATION_UNSPECIFIED, which leaves the choice to the system.
                val mapped = when (params.orientation) {
                    DeviceOrientation.Portrait -> {
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    }
                    DeviceOrientation.DeviceOrientationAny -> {
                        ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    }
                    DeviceOrientation.LandscapeRight -> {
                        ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                    }
                    DeviceOrientation.LandscapeLeft -> {
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    }
                }

                FlipperLogger.d("Orientation", "Requesting screen orientation: $mapped")

                // Assigning requestedOrientation asks Android to rotate the activity to the mapped
                // orientation.
                mainActivity.requestedOrientation = mapped

            }

            // This always replies with success, because this handler has no error path.
            reply(
                null,
                RPCResponse.DeviceSetOrientation(
                    RPCResponseDeviceSetOrientationParams(
                        mapOf()
                    )
                )
            )
        }

    }
}
