/*
 * Serves the five audio methods over one AudioRecorder that is created with the service. Every
 * handler switches to the main thread through onMain, so handleRequest returns at once and reply
 * is called later from there. Starting a recording and starting level reporting share
 * startRecorder and differ only in whether the recorder saves a file. The two stop handlers read
 * getWillSaveRecording to decide what to stop. Level callbacks from the recorder go straight out
 * as notifications, apart from any request.
 */
package com.alnolin.flipper.flipperandroid.services

import android.media.MediaRecorder

import com.alnolin.flipper.flipperandroid.App
import com.alnolin.flipper.flipperandroid.MainActivity
import com.alnolin.flipper.flipperandroid.clientrpcapi.ClientAPIRequest
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCNotifyAudioLevelUpdateParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCResponseAudioCheckRecordingPermissionParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCResponseAudioStopRecordingParams
import com.alnolin.flipper.flipperandroid.helpers.AudioRecorder
import com.alnolin.flipper.flipperandroid.jsonrpc.JSONRPC2Error
import com.alnolin.flipper.flipperandroid.server.RPCNotification
import com.alnolin.flipper.flipperandroid.server.RPCRequest
import com.alnolin.flipper.flipperandroid.server.RPCResponse
import com.alnolin.flipper.flipperandroid.services.models.IRPCRequestHandler
import com.alnolin.flipper.flipperandroid.services.models.IService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Recording and level reporting share one AudioRecorder. While it runs, /audio/levelupdate carries
 * its level and elapsed time every LEVEL_INTERVAL_MS. Every handler works on the main thread and
 * answers error 1 when recording is not allowed.
 */
class AudioService(private val mainActivity: MainActivity) : IService() {
    /**
     * The first lambda gives the recorder a new MediaRecorder each time it asks. The second lambda
     * takes each level and time and sends them to the client at once.
     */
    private val recorder = AudioRecorder(mainActivity, { MediaRecorder() }) { level, time ->
        App.wsServer.notify(RPCNotification.AudioLevelUpdate(RPCNotifyAudioLevelUpdateParams(level = level, time = time)))
    }

    override val handlers = listOf(CheckPermissionHandler(), StartRecordingHandler(), StopRecordingHandler(),
                                   StartReportingLevelsHandler(), StopReportingLevelsHandler())

    /**
     * block is a suspend lambda on the main dispatcher, so the calls inside it may suspend without
     * holding up the caller; handleRequest returns before block runs, and every reply in this
     * class comes from the main thread.
     */
    private fun onMain(block: suspend () -> Unit) {
        GlobalScope.launch(Dispatchers.Main) { block() }
    }

    private fun notAllowed() = JSONRPC2Error(1, "Recording permission not granted")

    inner class CheckPermissionHandler : IRPCRequestHandler {
        override val method = ClientAPIRequest.AudioCheckrecordingpermission

        // Unlike the other handlers, a denied permission is not an error here: the answer is a
        // success carrying granted as false.
        override fun handleRequest(rpcRequest: RPCRequest, reply: (JSONRPC2Error?, RPCResponse?) -> Unit) = onMain {
            val granted = mainActivity.permissionManager.ensureAudioPermission()
            reply(null, RPCResponse.AudioCheckRecordingPermission(RPCResponseAudioCheckRecordingPermissionParams(granted)))
        }
    }

    /**
     * Starts the recorder once recording is allowed, then answers with the given response.
     */
    private fun startRecorder(saveRecording: Boolean, response: RPCResponse, reply: (JSONRPC2Error?, RPCResponse?) -> Unit) = onMain {
        // The permission is checked on every start, so a permission withdrawn since an earlier
        // call is caught; when the check fails the recorder is not touched.
        if (mainActivity.permissionManager.ensureAudioPermission()) {
            recorder.startMediaRecorder(saveRecording, LEVEL_INTERVAL_MS)
            reply(null, response)
        } else {
            reply(notAllowed(), null)
        }
    }

    inner class StartRecordingHandler : IRPCRequestHandler {
        override val method = ClientAPIRequest.AudioStartrecording

        override fun handleRequest(rpcRequest: RPCRequest, reply: (JSONRPC2Error?, RPCResponse?) -> Unit) =
            startRecorder(true, RPCResponse.AudioStartRecording(mapOf()), reply)
    }

    inner class StopRecordingHandler : IRPCRequestHandler {
        override val method = ClientAPIRequest.AudioStoprecording

        // Answers the path of the saved recording; error 1 when nothing was being saved.
        override fun handleRequest(rpcRequest: RPCRequest, reply: (JSONRPC2Error?, RPCResponse?) -> Unit) = onMain {
            // Read before stopping, so the test below describes the session that was running. A
            // levels-only session is still stopped but is answered with error 1, and so is a
            // saving session whose stop returned no path.
            val saving = recorder.getWillSaveRecording()
            val path = recorder.stopMediaRecorder()
            if (saving && path != null) {
                reply(null, RPCResponse.AudioStopRecording(RPCResponseAudioStopRecordingParams(path)))
            } else {
                reply(JSONRPC2Error(1, "Not recording"), null)
            }
        }
    }

    inner class StartReportingLevelsHandler : IRPCRequestHandler {
        override val method = ClientAPIRequest.AudioStartreportinglevels

        // Levels alone record to no file; a recording already running keeps going.
        override fun handleRequest(rpcRequest: RPCRequest, reply: (JSONRPC2Error?, RPCResponse?) -> Unit) =
            startRecorder(false, RPCResponse.AudioStartReportingLevels(mapOf()), reply)
    }

    inner class StopReportingLevelsHandler : IRPCRequestHandler {
        override val method = ClientAPIRequest.AudioStopreportinglevels

        // A recording being saved is left running until /audio/stoprecording.
        override fun handleRequest(rpcRequest: RPCRequest, reply: (JSONRPC2Error?, RPCResponse?) -> Unit) = onMain {
            if (!recorder.getWillSaveRecording()) {
                recorder.stopMediaRecorder()
            }
            // Success is sent whether or not anything was running.
            reply(null, RPCResponse.AudioStopReportingLevels(mapOf()))
        }
    }

    private companion object {
        /**
         * 100 ms between level updates gives about ten notifications a second while the recorder
         * runs.
         */
        const val LEVEL_INTERVAL_MS = 100L
    }
}
