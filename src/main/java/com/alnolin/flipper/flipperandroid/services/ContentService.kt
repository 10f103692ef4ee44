/*
 * Serves the content RPC methods by pairing each ClientAPIRequest value with an inner handler that
 * casts the request params to its own params type, calls ContentHelper against the main activity
 * and answers through the reply callback with an empty-map response. Most handlers reply on the
 * calling thread once the helper returns. Confirm-download replies later from a thread of its own.
 * Opening an external link is the only path that can reply with an error instead of a response.
 */
package com.alnolin.flipper.flipperandroid.services

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

import com.alnolin.flipper.flipperandroid.App
import com.alnolin.flipper.flipperandroid.MainActivity
import com.alnolin.flipper.flipperandroid.clientrpcapi.ClientAPIRequest
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCNotifyContentDeletedParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestContentCleanTempParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestContentConfirmDownloadResourceParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestContentDeleteResourcesParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestContentOpenExternalLinkParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestContentWriteResourceParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCResponseContentCleanTempParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCResponseContentConfirmDownloadResourceParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCResponseContentDeleteContentParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCResponseContentDeleteResourcesParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCResponseContentOpenExternalLinkParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCResponseContentWriteResourceParams
import com.alnolin.flipper.flipperandroid.helpers.ContentHelper
import com.alnolin.flipper.flipperandroid.helpers.SentryHelper
import com.alnolin.flipper.flipperandroid.jsonrpc.JSONRPC2Error
import com.alnolin.flipper.flipperandroid.server.RPCNotification
import com.alnolin.flipper.flipperandroid.server.RPCRequest
import com.alnolin.flipper.flipperandroid.server.RPCResponse
import com.alnolin.flipper.flipperandroid.services.models.IRPCRequestHandler
import com.alnolin.flipper.flipperandroid.services.models.IService

class ContentService(
    private val mainActivity: MainActivity
) : IService() {
    /**
     * Tag passed to SentryHelper when a delete-resources call reports failure.
     */
    private val TAG = "ContentService"
    /**
     * Built once when the service is constructed, with one instance of each handler. The handlers
     * are inner classes so they can reach mainActivity.
     */
    override val handlers: List<IRPCRequestHandler> = listOf(
        WriteHandler(),
        ConfirmDownloadHandler(),
        DeleteResourcesHandler(),
        CleanHandler(),
        DeleteContentHandler(),
        OpenExternalHandler(),
    )

    /**
     * Writes one resource to the given local path and then acknowledges it.
     */
    inner class WriteHandler : IRPCRequestHandler {
        override val method: ClientAPIRequest = ClientAPIRequest.ContentWriteresource

        override fun handleRequest(
            rpcRequest: RPCRequest,
            reply: (JSONRPC2Error?, RPCResponse?) -> Unit
        ) {
            // The unchecked cast throws ClassCastException if the request carries a different
            // params type; nothing here catches it, so no reply is sent in that case.
            val params = rpcRequest.params as RPCRequestContentWriteResourceParams
            ContentHelper.writeResource(
                mainActivity,
                params.localPath,
                params.resource
            )
            // Sent only after writeResource has returned, so the client sees success only once the
            // write call is finished.
            reply(null, RPCResponse.ContentWriteResource(RPCResponseContentWriteResourceParams(
                mapOf()
            )))
        }

    }

    /**
     * Confirms a downloaded temporary resource, identified by tmpID, off the calling thread.
     */
    inner class ConfirmDownloadHandler : IRPCRequestHandler {
        override val method: ClientAPIRequest = ClientAPIRequest.ContentConfirmdownloadresource

        override fun handleRequest(
            rpcRequest: RPCRequest,
            reply: (JSONRPC2Error?, RPCResponse?) -> Unit
        ) {
            val params = rpcRequest.params as RPCRequestContentConfirmDownloadResourceParams

            // The helper runs on a new thread, so handleRequest returns at once and reply is later
            // invoked from that background thread. Whatever reply does must therefore work when
            // called from a thread other than the one that delivered the request.
            Thread {
                ContentHelper.confirmDownloadResource(
                    mainActivity,
                    params.tmpID
                )
                reply(
                    null,
                    RPCResponse.ContentConfirmDownloadResource(
                        RPCResponseContentConfirmDownloadResourceParams(
                            mapOf()
                        )
                    )
                )
            }.start()
        }

    }

    /**
     * Deletes a list of local resources and always answers with success.
     */
    inner class DeleteResourcesHandler : IRPCRequestHandler {
        override val method: ClientAPIRequest = ClientAPIRequest.ContentDeleteresources

        override fun handleRequest(
            rpcRequest: RPCRequest,
            reply: (JSONRPC2Error?, RPCResponse?) -> Unit
        ) {
            val params = rpcRequest.params as RPCRequestContentDeleteResourcesParams

            // A false result from deleteResources is only reported to SentryHelper. The client
            // receives the same success reply below either way.
            if (!ContentHelper.deleteResources(
                    mainActivity,
                    params.localPaths
                )
            ) {
                SentryHelper.capture(TAG, "One or more resources was not deleted")
            }
            reply(
                null,
                RPCResponse.ContentDeleteResources(
                    RPCResponseContentDeleteResourcesParams(
                        mapOf()
                    )
                )
            )
        }

    }

    /**
     * Removes temporary content for the given tmpID and then acknowledges.
     */
    inner class CleanHandler : IRPCRequestHandler {
        override val method: ClientAPIRequest = ClientAPIRequest.ContentCleantemp

        override fun handleRequest(
            rpcRequest: RPCRequest,
            reply: (JSONRPC2Error?, RPCResponse?) -> Unit
        ) {
            val params = rpcRequest.params as RPCRequestContentCleanTempParams

            ContentHelper.cleanTemp(
                mainActivity,
                params.tmpID
            )
            reply(null, RPCResponse.ContentCleanTemp(RPCResponseContentCleanTempParams(mapOf())))
        }

    }

    /**
     * Deletes content, announces the deletion and acknowledges, in that order.
     */
    inner class DeleteContentHandler : IRPCRequestHandler {
        override val method: ClientAPIRequest = ClientAPIRequest.ContentDeletecontent

        override fun handleRequest(
            rpcRequest: RPCRequest,
            reply: (JSONRPC2Error?, RPCResponse?) -> Unit
        ) {
            ContentHelper.deleteResources(mainActivity, listOf(""))
            // The ContentDeleted notification is issued through App.wsServer before the requesting
            // client's reply is sent.
            App.wsServer.notify(
                RPCNotification.ContentDeleted(
                    RPCNotifyContentDeletedParams(mapOf())
                )
            )
            reply(
                null,
                RPCResponse.ContentDeleteContent(
                    RPCResponseContentDeleteContentParams(
                        mapOf()
                    )
                )
            )
        }

    }

    /**
     * Opens a link from the request in whatever app handles it.
     */
    inner class OpenExternalHandler : IRPCRequestHandler {
        override val method: ClientAPIRequest = ClientAPIRequest.ContentOpenlink

        override fun handleRequest(
            rpcRequest: RPCRequest,
            reply: (JSONRPC2Error?, RPCResponse?) -> Unit
        ) {
            val params = rpcRequest.params as RPCRequestContentOpenExternalLinkParams

            // The link string is parsed into a Uri so it can be handed to an ACTION_VIEW intent.
            val webPage: Uri = Uri.parse(params.link)

            try {
                // Android picks the app that handles ACTION_VIEW for this Uri and throws
                // ActivityNotFoundException when no installed app matches.
                mainActivity.startActivity(Intent(Intent.ACTION_VIEW, webPage))
            } catch (e: ActivityNotFoundException) {
                // The early return sends error code 1, with the link in the message, and skips the
                // success reply below. Each request therefore gets exactly one reply.
                return reply(JSONRPC2Error(1, "No app can open ${params.link}"), null)
            }
            reply(
                null,
                RPCResponse.ContentOpenExternalLink(
                    RPCResponseContentOpenExternalLinkParams(
                        mapOf()
                    )
                )
            )
        }
    }

}
