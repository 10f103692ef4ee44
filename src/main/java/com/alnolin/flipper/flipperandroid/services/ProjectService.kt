/*
 * Serves the project RPC methods: listing saved projects, listing initial projects, deleting a
 * project, and sharing one through an Android send intent. Every handler delegates to
 * ProjectHandler, using the MainActivity both as the storage context and as the launcher for the
 * share activity. Each handler replies synchronously before returning. Sharing turns the project
 * file into a content URI through a FileProvider whose authority is the package name plus
 * ".provider", grants read access on it, and starts the send activity.
 */
package com.alnolin.flipper.flipperandroid.services

import android.content.Intent

import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider

import com.alnolin.flipper.flipperandroid.MainActivity
import com.alnolin.flipper.flipperandroid.clientrpcapi.ClientAPIRequest
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestProjectsDeleteParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestProjectsShareParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCResponseProjectsDeleteParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCResponseProjectsRequestAllParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCResponseProjectsRequestInitialProjectsParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCResponseProjectsShareParams
import com.alnolin.flipper.flipperandroid.jsonrpc.JSONRPC2Error
import com.alnolin.flipper.flipperandroid.projects.ProjectHandler
import com.alnolin.flipper.flipperandroid.server.RPCRequest
import com.alnolin.flipper.flipperandroid.server.RPCResponse
import com.alnolin.flipper.flipperandroid.services.models.IRPCRequestHandler
import com.alnolin.flipper.flipperandroid.services.models.IService

class ProjectService(private val context: MainActivity) : IService() {
    private val TAG = "ProjectService"

    override val handlers = listOf(GetAllHandler(), GetInitialHandler(), DeleteHandler(), ShareHandler())

    inner class GetAllHandler : IRPCRequestHandler {
        override val method = ClientAPIRequest.ProjectsList

        override fun handleRequest(rpcRequest: RPCRequest, reply: (JSONRPC2Error?, RPCResponse?) -> Unit) {
            val projectList = ProjectHandler.getProjectsList(context)
            reply(null, RPCResponse.ProjectsRequestAll(RPCResponseProjectsRequestAllParams(projectList)))
        }
    }

    inner class GetInitialHandler : IRPCRequestHandler {
        override val method = ClientAPIRequest.ProjectsInitialprojects

        override fun handleRequest(rpcRequest: RPCRequest, reply: (JSONRPC2Error?, RPCResponse?) -> Unit) {
            // Unlike the full list, initial projects are fetched without the activity context.
            val initProjectList = ProjectHandler.getInitialProjects()
            val response = RPCResponseProjectsRequestInitialProjectsParams(initProjectList)
            reply(null, RPCResponse.ProjectsRequestInitialProjects(response))
        }
    }

    inner class DeleteHandler : IRPCRequestHandler {
        override val method = ClientAPIRequest.ProjectsDelete

        override fun handleRequest(rpcRequest: RPCRequest, reply: (JSONRPC2Error?, RPCResponse?) -> Unit) {
            val params = rpcRequest.params as RPCRequestProjectsDeleteParams
            // The reply reports success without checking the result of deleteProject.
            ProjectHandler.deleteProject(context, params.projectID)
            reply(null, RPCResponse.ProjectsDelete(RPCResponseProjectsDeleteParams(emptyMap())))
        }
    }

    inner class ShareHandler : IRPCRequestHandler {
        override val method = ClientAPIRequest.ProjectsShare

        override fun handleRequest(rpcRequest: RPCRequest, reply: (JSONRPC2Error?, RPCResponse?) -> Unit) {
            val params = rpcRequest.params as RPCRequestProjectsShareParams
            val filesToShare = ProjectHandler.getShareableProject(context, params.projectID)
            // Only the first shareable file is sent, and an empty list throws
            // IndexOutOfBoundsException here.
            val file = filesToShare[0]

            // A missing file skips the share entirely, but the success reply below is still sent.
            if(file.exists()) {
                // getUriForFile throws IllegalArgumentException unless a provider with this exact
                // authority is declared for the app.
                val uri = FileProvider.getUriForFile(context, context.packageName + ".provider", file)

                // The stream and the data both carry the same URI and "application/llsp3" type,
                // the action is forced to ACTION_SEND, and the read grant lets the receiving app
                // open the content URI.
                val shareIntent = ShareCompat.IntentBuilder.from(context).setStream(uri).setType("application/llsp3")
                        .setEmailTo(emptyArray()).intent.setAction(Intent.ACTION_SEND).setDataAndType(uri, "application/llsp3").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                context.startActivity(shareIntent)
            }

            // The reply goes out as soon as the activity is started and does not wait for the
            // share to finish.
            reply(null, RPCResponse.ProjectsShare(RPCResponseProjectsShareParams(mapOf())))
        }
    }
}
