/*
 * Defines the closed set of successful answers to client requests, one subclass per
 * ClientAPIRequest method, grouped by area. A handler builds the subclass for its method and
 * passes it as the second argument of its reply callback, with null as the error. Subclasses whose
 * answer has no fields take a Map<String, Any?>, and the handlers shown pass an empty map. The
 * base class turns the given params into plain JSON-shaped values while the object is built.
 */
package com.alnolin.flipper.flipperandroid.server

import com.alnolin.flipper.flipperandroid.clientrpcapi.ClientAPIRequest
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCResponseAudioCheckRecordingPermissionParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCResponseAudioStopRecordingParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCResponseContentCleanTempParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCResponseContentConfirmDownloadResourceParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCResponseContentDeleteContentParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCResponseContentDeleteResourcesParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCResponseContentOpenExternalLinkParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCResponseContentWriteResourceParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCResponseDeviceSetOrientationParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCResponseHubConnectParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCResponseHubConnectionsValidateParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCResponseHubDisconnectParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCResponseHubFirmwareUpdatingParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCResponseHubGetConnectionsParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCResponseHubStartScanParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCResponseHubStopScanParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCResponseMiscPingParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCResponseMoveAppBackParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCResponseProjectsDeleteParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCResponseProjectsRequestAllParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCResponseProjectsRequestInitialProjectsParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCResponseProjectsShareParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCResponsePythonTriggerPasteParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCResponseSettingsSaveParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.mapper

/**
 * Typed answer to one JSON-RPC call, the counterpart of RPCRequest: each subclass fixes its
 * ClientAPIRequest method and takes only that method's params class. params holds them as the
 * shared mapper writes them (plain maps, lists and values), ready to go out as the result.
 */
sealed class RPCResponse(val method: ClientAPIRequest, params: Any) {
    /**
     * Round-trips params through mapper: it is written to a JSON string and then read back as Any,
     * so what is stored is the generic form of that JSON and not the caller's object. Example:
     * AudioStartRecording(mapOf()) writes "{}" and stores an empty map. This runs in the
     * constructor, so params that mapper cannot write make the handler's own construction of the
     * response throw, before reply can be called with it.
     */
    val params: Any = mapper.readValue(mapper.writeValueAsString(params), Any::class.java)

    // Audio
    class AudioCheckRecordingPermission(params: RPCResponseAudioCheckRecordingPermissionParams): RPCResponse(ClientAPIRequest.AudioCheckrecordingpermission, params)
    /**
     * The answer has no fields; AudioService passes mapOf() only once the permission check has
     * passed and the recorder has been started.
     */
    class AudioStartRecording(params: Map<String, Any?>): RPCResponse(ClientAPIRequest.AudioStartrecording, params)
    /**
     * Carries the path of the saved file; AudioService builds it only when the stopped session was
     * saving and the recorder returned a path.
     */
    class AudioStopRecording(params: RPCResponseAudioStopRecordingParams): RPCResponse(ClientAPIRequest.AudioStoprecording, params)
    class AudioStartReportingLevels(params: Map<String, Any?>): RPCResponse(ClientAPIRequest.AudioStartreportinglevels, params)
    /**
     * Sent even when nothing was running, because StopReportingLevelsHandler replies with success
     * in every case.
     */
    class AudioStopReportingLevels(params: Map<String, Any?>): RPCResponse(ClientAPIRequest.AudioStopreportinglevels, params)

    // Configuration
    class ConfigurationRequest(params: Map<String, Any?>): RPCResponse(ClientAPIRequest.ConfigurationRequest, params)

    // Content
    class ContentWriteResource(params: RPCResponseContentWriteResourceParams): RPCResponse(ClientAPIRequest.ContentWriteresource, params)
    class ContentConfirmDownloadResource(params: RPCResponseContentConfirmDownloadResourceParams): RPCResponse(ClientAPIRequest.ContentConfirmdownloadresource, params)
    class ContentDeleteResources(params: RPCResponseContentDeleteResourcesParams): RPCResponse(ClientAPIRequest.ContentDeleteresources, params)
    class ContentCleanTemp(params: RPCResponseContentCleanTempParams): RPCResponse(ClientAPIRequest.ContentCleantemp, params)
    class ContentDeleteContent(params: RPCResponseContentDeleteContentParams): RPCResponse(ClientAPIRequest.ContentDeletecontent, params)
    /**
     * The class says OpenExternalLink, but its method constant is ContentOpenlink; several
     * responses below have class names and constants that differ in the same way.
     */
    class ContentOpenExternalLink(params: RPCResponseContentOpenExternalLinkParams): RPCResponse(ClientAPIRequest.ContentOpenlink, params)

    // Device
    class DeviceSetOrientation(params: RPCResponseDeviceSetOrientationParams): RPCResponse(ClientAPIRequest.DeviceSetorientation, params)

    // Hub
    class HubSend(params: Map<String, Any?>): RPCResponse(ClientAPIRequest.HubSend, params)
    class HubStartScan(params: RPCResponseHubStartScanParams): RPCResponse(ClientAPIRequest.HubStartscan, params)
    class HubStopScan(params: RPCResponseHubStopScanParams): RPCResponse(ClientAPIRequest.HubStopscan, params)
    /**
     * The method constant is HubConnections, not HubGetConnections.
     */
    class HubGetConnections(params: RPCResponseHubGetConnectionsParams): RPCResponse(ClientAPIRequest.HubConnections, params)
    class HubConnectionsValidate(params: RPCResponseHubConnectionsValidateParams): RPCResponse(ClientAPIRequest.HubConnectionsValidate, params)
    class HubConnect(params: RPCResponseHubConnectParams): RPCResponse(ClientAPIRequest.HubConnect, params)
    class HubDisconnect(params: RPCResponseHubDisconnectParams): RPCResponse(ClientAPIRequest.HubDisconnect, params)
    /**
     * The method constant is HubUpdatingFirmware, with the words in the other order.
     */
    class HubFirmwareUpdating(params: RPCResponseHubFirmwareUpdatingParams): RPCResponse(ClientAPIRequest.HubUpdatingFirmware, params)

    // Misc
    class MiscPing(params: RPCResponseMiscPingParams): RPCResponse(ClientAPIRequest.Ping, params)
    /**
     * Sent with an empty map by MiscServiceRequestRatingCoroutine; its method constant is
     * MiscRequestrating.
     */
    class RequestRating(params: Map<String, Any?>): RPCResponse(ClientAPIRequest.MiscRequestrating, params)
    class MoveAppBack(params: RPCResponseMoveAppBackParams): RPCResponse(ClientAPIRequest.MiscMoveAppBack, params)

    // Projects
    class ProjectsRequestAll(params: RPCResponseProjectsRequestAllParams): RPCResponse(ClientAPIRequest.ProjectsList, params)
    /**
     * The method constants here are ProjectsList and ProjectsInitialprojects, not the RequestAll
     * and RequestInitialProjects of the class names.
     */
    class ProjectsRequestInitialProjects(params: RPCResponseProjectsRequestInitialProjectsParams): RPCResponse(ClientAPIRequest.ProjectsInitialprojects, params)
    class ProjectsDelete(params: RPCResponseProjectsDeleteParams): RPCResponse(ClientAPIRequest.ProjectsDelete, params)
    class ProjectsShare(params: RPCResponseProjectsShareParams): RPCResponse(ClientAPIRequest.ProjectsShare, params)

    // Python
    class PythonTriggerPaste(params: RPCResponsePythonTriggerPasteParams): RPCResponse(ClientAPIRequest.PythonTriggerpaste, params)

    // Settings
    class SettingsSave(params: RPCResponseSettingsSaveParams): RPCResponse(ClientAPIRequest.SettingsSave, params)
}
