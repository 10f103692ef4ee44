/*
 * Defines the closed set of notifications the server can push to the client. Each subclass pairs
 * one fixed ClientAPINotification method with a params object of the matching type, so a sender
 * cannot send a method with the wrong params. Unlike RPCResponse, params is kept exactly as
 * passed, with no conversion when the notification is built. Senders such as AudioService build
 * one subclass and hand it to App.wsServer.notify.
 */
package com.alnolin.flipper.flipperandroid.server

import com.alnolin.flipper.flipperandroid.clientrpcapi.ClientAPINotification
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCNotifyAudioLevelUpdateParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCNotifyContentDeletedParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCNotifyHostKeyboardOverlayParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCNotifyHubConnectedParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCNotifyHubDeviceFoundParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCNotifyHubDidReceiveMessageParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCNotifyHubDisconnectedParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCNotifyHubScanningStoppedParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCNotifyMenuNavigateHistoryParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCNotifyProjectsRequestOpenParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCNotifyPythonPasteParams
import com.google.gson.JsonObject

/**
 * Typed notification to the client. Each subclass fixes its ClientAPINotification method and takes
 * only that method's params; WSServer.notify writes them through Serializers.convertToMap.
 */
sealed class RPCNotification(val method: ClientAPINotification, val params: Any) {
    /**
     * One is sent for each level callback from the recorder in AudioService, at the interval that
     * service passes when it starts the recorder.
     */
    class AudioLevelUpdate(params: RPCNotifyAudioLevelUpdateParams): RPCNotification(ClientAPINotification.AudioLevelupdate, params)
    /**
     * The configuration is built as a Gson tree, which convertToMap takes as it is.
     */
    class ConfigurationChanged(params: JsonObject): RPCNotification(ClientAPINotification.ConfigurationChanged, params)
    class ContentDeleted(params: RPCNotifyContentDeletedParams): RPCNotification(ClientAPINotification.ContentContentdeleted, params)
    class HostKeyboardOverlay(params: RPCNotifyHostKeyboardOverlayParams): RPCNotification(ClientAPINotification.HostKeyboardOverlay, params)
    /**
     * The two lifecycle notifications take a plain map, so any keys may be sent; nothing here
     * checks them.
     */
    class HostLifecycleBackground(params: Map<String, Any>): RPCNotification(ClientAPINotification.HostLifecycleBackground, params)
    class HostLifecycleForeground(params: Map<String, Any>): RPCNotification(ClientAPINotification.HostLifecycleForeground, params)
    class HubConnected(params: RPCNotifyHubConnectedParams): RPCNotification(ClientAPINotification.HubConnected, params)
    class HubDeviceFound(params: RPCNotifyHubDeviceFoundParams): RPCNotification(ClientAPINotification.HubDevicefound, params)
    class HubDidReceiveMessage(params: RPCNotifyHubDidReceiveMessageParams): RPCNotification(ClientAPINotification.HubDidReceiveMessage, params)
    class HubDisconnected(params: RPCNotifyHubDisconnectedParams): RPCNotification(ClientAPINotification.HubDisconnected, params)
    class HubScanningStopped(params: RPCNotifyHubScanningStoppedParams): RPCNotification(ClientAPINotification.HubScanningstopped, params)
    class MenuNavigateHistory(params: RPCNotifyMenuNavigateHistoryParams): RPCNotification(ClientAPINotification.MenuNavigateHistory, params)
    /**
     * The class is named for a request to open projects, but its method constant is
     * ProjectsOpennotification; search by that constant, not the class name, to find what the
     * client receives.
     */
    class ProjectsRequestOpen(params: RPCNotifyProjectsRequestOpenParams): RPCNotification(ClientAPINotification.ProjectsOpennotification, params)
    class PythonPaste(params: RPCNotifyPythonPasteParams): RPCNotification(ClientAPINotification.PythonPaste, params)
}
