/*
 * Turns an incoming JSON-RPC 2 request into a typed command object. fromJSONRPC2Request reads the
 * method name into a ClientAPIRequest value and picks the nested subclass for that value. It then
 * deserializes the request's "values" parameter into that subclass's params class, using the
 * shared Jackson mapper. Each nested subclass fixes one ClientAPIRequest value and one params
 * type, so code receiving an RPCRequest can branch on the subclass instead of checking the method
 * again. Parsing is strict: an unknown JSON field raises JsonProcessingException, which is not
 * caught here and reaches the caller of fromJSONRPC2Request.
 */
package com.alnolin.flipper.flipperandroid.server

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.DeserializationFeature
import com.alnolin.flipper.flipperandroid.clientrpcapi.ClientAPIRequest
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestAudioCheckRecordingPermissionParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestAudioStartRecordingParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestAudioStartReportingLevelsParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestAudioStopRecordingParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestAudioStopReportingLevelsParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestConfigurationRequestParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestContentCleanTempParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestContentCodestackResponseParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestContentConfirmDownloadResourceParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestContentDeleteContentParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestContentDeleteResourcesParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestContentOpenExternalLinkParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestContentWriteResourceParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestDeviceSelectFolderParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestDeviceSetOrientationParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestDisablePythonKeyboardParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestEnablePythonKeyboardParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestGamepadSubscribeParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestHubConnectParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestHubConnectionsValidateParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestHubDisconnectParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestHubFirmwareUpdatingParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestHubGetConnectionsParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestHubSendParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestHubStartScanParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestHubStopScanParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestMenuEnableInitialItemsParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestMenuHideProjectItemsParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestMenuShowProjectItemsParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestMiscPingParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestMoveAppBackParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestNavigationParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestProjectsChangeProjectFolderParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestProjectsDeleteParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestProjectsMoveParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestProjectsRequestAllParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestProjectsRequestInitialProjectsParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestProjectsSaveAsParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestProjectsShareParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestProjectsShowOpenDialogParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestPythonTriggerPasteParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestRequestRatingParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestSettingsSaveParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.mapper
import com.alnolin.flipper.flipperandroid.jsonrpc.JSONRPC2Request

/**
 * Base of the closed set of request kinds. method records the ClientAPIRequest the object stands
 * for, and params holds the deserialized params instance. Because params is typed Any, consumers
 * get the concrete type back by matching on the subclass: for a HubSend, the constructor ensures
 * params is an RPCRequestHubSendParams. Being sealed, any when expression over RPCRequest without
 * an else must be updated whenever a subclass is added.
 */
sealed class RPCRequest(val method: ClientAPIRequest, val params: Any) {

    /**
     * The subclass name and the enum value differ here: NavigateRequest is tagged
     * NavigationRequest, and fromJSONRPC2Request builds it from that value.
     */
    class NavigateRequest(params: RPCRequestNavigationParams): RPCRequest(ClientAPIRequest.NavigationRequest, params)

    /**
     * Each subclass below passes its own ClientAPIRequest value to the base, and
     * fromJSONRPC2Request maps that same value back to the subclass. Keep the two lists in step
     * when adding or renaming a request.
     */
    class HubSend(params: RPCRequestHubSendParams): RPCRequest(ClientAPIRequest.HubSend, params)
    class HubStartScan(params: RPCRequestHubStartScanParams): RPCRequest(ClientAPIRequest.HubStartscan, params)
    class HubStopScan(params: RPCRequestHubStopScanParams): RPCRequest(ClientAPIRequest.HubStopscan, params)
    /**
     * Tagged HubConnections, not a GetConnections value. Search by the enum name when tracing
     * where this request arrives.
     */
    class HubGetConnections(params: RPCRequestHubGetConnectionsParams): RPCRequest(ClientAPIRequest.HubConnections, params)
    class HubConnect(params: RPCRequestHubConnectParams): RPCRequest(ClientAPIRequest.HubConnect, params)
    class HubDisconnect(params: RPCRequestHubDisconnectParams): RPCRequest(ClientAPIRequest.HubDisconnect, params)
    /**
     * The enum value reverses the word order (HubUpdatingFirmware) relative to the subclass and
     * params names.
     */
    class HubFirmwareUpdating(params: RPCRequestHubFirmwareUpdatingParams): RPCRequest(ClientAPIRequest.HubUpdatingFirmware, params)
    class HubConnectionsValidate(params: RPCRequestHubConnectionsValidateParams): RPCRequest(ClientAPIRequest.HubConnectionsValidate, params)

    // Audio
    class AudioStartRecording(params: RPCRequestAudioStartRecordingParams): RPCRequest(ClientAPIRequest.AudioStartrecording, params)
    class AudioStopRecording(params: RPCRequestAudioStopRecordingParams): RPCRequest(ClientAPIRequest.AudioStoprecording, params)
    class AudioStartReportingLevels(params: RPCRequestAudioStartReportingLevelsParams): RPCRequest(ClientAPIRequest.AudioStartreportinglevels, params)
    class AudioStopReportingLevels(params: RPCRequestAudioStopReportingLevelsParams): RPCRequest(ClientAPIRequest.AudioStopreportinglevels, params)
    class AudioCheckRecordingPermission(params: RPCRequestAudioCheckRecordingPermissionParams): RPCRequest(ClientAPIRequest.AudioCheckrecordingpermission, params)

    // Configuration
    class ConfigurationRequest(params: RPCRequestConfigurationRequestParams): RPCRequest(ClientAPIRequest.ConfigurationRequest, params)

    // Content
    class ContentWriteResource(params: RPCRequestContentWriteResourceParams): RPCRequest(ClientAPIRequest.ContentWriteresource, params)
    class ContentConfirmDownloadResource(params: RPCRequestContentConfirmDownloadResourceParams): RPCRequest(ClientAPIRequest.ContentConfirmdownloadresource, params)
    class ContentDeleteResources(params: RPCRequestContentDeleteResourcesParams): RPCRequest(ClientAPIRequest.ContentDeleteresources, params)
    class ContentCleanTemp(params: RPCRequestContentCleanTempParams): RPCRequest(ClientAPIRequest.ContentCleantemp, params)
    class ContentDeleteContent(params: RPCRequestContentDeleteContentParams): RPCRequest(ClientAPIRequest.ContentDeletecontent, params)
    /**
     * Tagged ContentOpenlink, while the subclass and params class carry the longer
     * OpenExternalLink name.
     */
    class ContentOpenExternalLink(params: RPCRequestContentOpenExternalLinkParams): RPCRequest(ClientAPIRequest.ContentOpenlink, params)
    /**
     * The subclass drops the Response suffix that both its params class and its enum value
     * ContentCodestackresponse carry.
     */
    class ContentCodestack(params: RPCRequestContentCodestackResponseParams): RPCRequest(ClientAPIRequest.ContentCodestackresponse, params)

    // Device
    class DeviceSetOrientation(params: RPCRequestDeviceSetOrientationParams): RPCRequest(ClientAPIRequest.DeviceSetorientation, params)
    class DeviceSelectFolder(params: RPCRequestDeviceSelectFolderParams): RPCRequest(ClientAPIRequest.DeviceSelectFolder, params)

    //Menu
    class MenuShowProjectItems(params: RPCRequestMenuShowProjectItemsParams): RPCRequest(ClientAPIRequest.MenuShowProjectItems, params)
    class MenuHideProjectItems(params: RPCRequestMenuHideProjectItemsParams): RPCRequest(ClientAPIRequest.MenuHideProjectItems, params)
    class MenuEnableInitialItems(params: RPCRequestMenuEnableInitialItemsParams): RPCRequest(ClientAPIRequest.MenuEnableInitialItems, params)

    // Misc
    class MiscPing(params: RPCRequestMiscPingParams): RPCRequest(ClientAPIRequest.Ping, params)
    class RequestRating(params: RPCRequestRequestRatingParams): RPCRequest(ClientAPIRequest.MiscRequestrating, params)
    class MoveAppBack(params: RPCRequestMoveAppBackParams): RPCRequest(ClientAPIRequest.MiscMoveAppBack, params)

    //Projects
    class ProjectsDelete(params: RPCRequestProjectsDeleteParams): RPCRequest(ClientAPIRequest.ProjectsDelete, params)
    /**
     * Tagged ProjectsList, so requests for that method are handled as ProjectsRequestAll.
     */
    class ProjectsRequestAll(params: RPCRequestProjectsRequestAllParams): RPCRequest(ClientAPIRequest.ProjectsList, params)
    class ProjectsRequestInitialProjects(params: RPCRequestProjectsRequestInitialProjectsParams): RPCRequest(ClientAPIRequest.ProjectsInitialprojects, params)
    class ProjectsMove(params: RPCRequestProjectsMoveParams): RPCRequest(ClientAPIRequest.ProjectsMove, params)
    class ProjectsShare(params: RPCRequestProjectsShareParams): RPCRequest(ClientAPIRequest.ProjectsShare, params)
    class ProjectsSaveAs(params: RPCRequestProjectsSaveAsParams): RPCRequest(ClientAPIRequest.ProjectsSaveAs, params)
    class ProjectsShowOpenDialog(params: RPCRequestProjectsShowOpenDialogParams): RPCRequest(ClientAPIRequest.ProjectsShowOpenDialog, params)
    class ProjectsChangeProjectFolder(params: RPCRequestProjectsChangeProjectFolderParams): RPCRequest(ClientAPIRequest.ProjectsChangeProjectFolder, params)

    //PythonKeyboard
    class EnablePythonKeyboard(params: RPCRequestEnablePythonKeyboardParams): RPCRequest(ClientAPIRequest.PythonEnablepythonkeyboard, params)
    class DisablePythonKeyboard(params: RPCRequestDisablePythonKeyboardParams): RPCRequest(ClientAPIRequest.PythonDisablepythonkeyboard, params)
    class PythonTriggerPaste(params: RPCRequestPythonTriggerPasteParams): RPCRequest(ClientAPIRequest.PythonTriggerpaste, params)

    //Settings
    class SettingsSave(params: RPCRequestSettingsSaveParams): RPCRequest(ClientAPIRequest.SettingsSave, params)

    //Gamepad
    class GamepadSubscribe(params: RPCRequestGamepadSubscribeParams): RPCRequest(ClientAPIRequest.GamepadSubscribe, params)

    /**
     * Holds the construction path from wire data. Subclasses can also be built directly from an
     * already-built params object, which bypasses the strict parsing below.
     */
    companion object {
        // Strict parsing: unknown properties in the request values are rejected
        private fun <T> parse(values: String, type: Class<T>): T {
            // configure changes the shared mapper object itself, not a per-call reader. After any
            // request has been parsed, the unknown-property check therefore stays on for every
            // other use of mapper as well. Setting it just before readValue makes each parse here
            // strict, whatever state mapper was left in.
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true)
            // readValue throws a JsonProcessingException on malformed JSON, on a field the target
            // class does not declare, or on a value Jackson cannot convert to the declared field
            // type. Example: values {"foo":1} for a params class without a foo property throws
            // instead of returning an object.
            return mapper.readValue(values, type)
        }

        // Declares the Jackson exception for Java callers. Kotlin callers are not forced to catch
        // it, so a Kotlin call site must handle it deliberately.
        @Throws(JsonProcessingException::class)
        fun fromJSONRPC2Request(request: JSONRPC2Request): RPCRequest {
            // Only the named-parameter map is consulted, and within it only the "values" key; any
            // other keys in the request are dropped.
            val paramsProvided = request.namedParams
            // The value under "values" is turned into text with toString and then parsed again by
            // the mapper. If there are no named params, no "values" key, or a null value there,
            // the literal "{}" is parsed instead. Each params class must therefore deserialize
            // from an empty object, or the call throws. Example: a Ping sent without params parses
            // "{}" into RPCRequestMiscPingParams.
            val params = paramsProvided?.get("values")?.toString() ?: "{}"
            // The result is the when subject with no null branch, so fromValue returns a non-null
            // ClientAPIRequest. How an unrecognised method string is treated is decided inside
            // fromValue, before values is parsed.
            val method = ClientAPIRequest.fromValue(request.method)
            // The when has no else and is the return value, so it compiles only while every
            // ClientAPIRequest value has a branch. A value added to ClientAPIRequest needs both a
            // new subclass above and a branch here. The params class in each branch is checked by
            // the subclass constructor, but the pairing of enum value to subclass is not. Matching
            // a value to the wrong subclass still compiles and gives the result a different method
            // than the one received.
            return when (method) {
                ClientAPIRequest.HubSend -> HubSend(parse(params, RPCRequestHubSendParams::class.java))
                ClientAPIRequest.NavigationRequest -> NavigateRequest(parse(params, RPCRequestNavigationParams::class.java))
                ClientAPIRequest.HubStartscan -> HubStartScan(parse(params, RPCRequestHubStartScanParams::class.java))
                ClientAPIRequest.HubStopscan -> HubStopScan(parse(params, RPCRequestHubStopScanParams::class.java))
                // HubConnections arrives as HubGetConnections, as declared in the subclass list.
                ClientAPIRequest.HubConnections -> HubGetConnections(parse(params, RPCRequestHubGetConnectionsParams::class.java))
                ClientAPIRequest.HubConnect -> HubConnect(parse(params, RPCRequestHubConnectParams::class.java))
                ClientAPIRequest.HubDisconnect -> HubDisconnect(parse(params, RPCRequestHubDisconnectParams::class.java))
                ClientAPIRequest.HubUpdatingFirmware -> HubFirmwareUpdating(parse(params, RPCRequestHubFirmwareUpdatingParams::class.java))
                ClientAPIRequest.HubConnectionsValidate -> HubConnectionsValidate(parse(params, RPCRequestHubConnectionsValidateParams::class.java))
                ClientAPIRequest.AudioStartrecording -> AudioStartRecording(parse(params, RPCRequestAudioStartRecordingParams::class.java))
                ClientAPIRequest.AudioStoprecording -> AudioStopRecording(parse(params, RPCRequestAudioStopRecordingParams::class.java))
                ClientAPIRequest.AudioStartreportinglevels -> AudioStartReportingLevels(parse(params, RPCRequestAudioStartReportingLevelsParams::class.java))
                ClientAPIRequest.AudioStopreportinglevels -> AudioStopReportingLevels(parse(params, RPCRequestAudioStopReportingLevelsParams::class.java))
                ClientAPIRequest.AudioCheckrecordingpermission -> AudioCheckRecordingPermission(parse(params, RPCRequestAudioCheckRecordingPermissionParams::class.java))
                ClientAPIRequest.ConfigurationRequest -> ConfigurationRequest(parse(params, RPCRequestConfigurationRequestParams::class.java))
                ClientAPIRequest.ContentWriteresource -> ContentWriteResource(parse(params, RPCRequestContentWriteResourceParams::class.java))
                ClientAPIRequest.ContentConfirmdownloadresource -> ContentConfirmDownloadResource(parse(params, RPCRequestContentConfirmDownloadResourceParams::class.java))
                ClientAPIRequest.ContentDeleteresources -> ContentDeleteResources(parse(params, RPCRequestContentDeleteResourcesParams::class.java))
                ClientAPIRequest.ContentCleantemp -> ContentCleanTemp(parse(params, RPCRequestContentCleanTempParams::class.java))
                ClientAPIRequest.ContentDeletecontent -> ContentDeleteContent(parse(params, RPCRequestContentDeleteContentParams::class.java))
                // The open-link method yields ContentOpenExternalLink, whose method field is
                // ContentOpenlink again.
                ClientAPIRequest.ContentOpenlink -> ContentOpenExternalLink(parse(params, RPCRequestContentOpenExternalLinkParams::class.java))
                ClientAPIRequest.ContentCodestackresponse -> ContentCodestack(parse(params, RPCRequestContentCodestackResponseParams::class.java))
                ClientAPIRequest.DeviceSetorientation -> DeviceSetOrientation(parse(params, RPCRequestDeviceSetOrientationParams::class.java))
                ClientAPIRequest.DeviceSelectFolder -> DeviceSelectFolder(parse(params, RPCRequestDeviceSelectFolderParams::class.java))
                ClientAPIRequest.MenuShowProjectItems -> MenuShowProjectItems(parse(params, RPCRequestMenuShowProjectItemsParams::class.java))
                ClientAPIRequest.MenuHideProjectItems -> MenuHideProjectItems(parse(params, RPCRequestMenuHideProjectItemsParams::class.java))
                ClientAPIRequest.MenuEnableInitialItems -> MenuEnableInitialItems(parse(params, RPCRequestMenuEnableInitialItemsParams::class.java))
                // The wire method for Ping produces MiscPing, whose params must accept an empty
                // object when no values are sent.
                ClientAPIRequest.Ping -> MiscPing(parse(params, RPCRequestMiscPingParams::class.java))
                ClientAPIRequest.MiscRequestrating -> RequestRating(parse(params, RPCRequestRequestRatingParams::class.java))
                ClientAPIRequest.MiscMoveAppBack -> MoveAppBack(parse(params, RPCRequestMoveAppBackParams::class.java))
                ClientAPIRequest.ProjectsDelete -> ProjectsDelete(parse(params, RPCRequestProjectsDeleteParams::class.java))
                // ProjectsList is the enum value behind ProjectsRequestAll; the names differ, so
                // search by the enum when tracing callers.
                ClientAPIRequest.ProjectsList -> ProjectsRequestAll(parse(params, RPCRequestProjectsRequestAllParams::class.java))
                ClientAPIRequest.ProjectsInitialprojects -> ProjectsRequestInitialProjects(parse(params, RPCRequestProjectsRequestInitialProjectsParams::class.java))
                ClientAPIRequest.ProjectsMove -> ProjectsMove(parse(params, RPCRequestProjectsMoveParams::class.java))
                // SaveAs and Share appear here in the opposite order from the subclass
                // declarations. Order in this when does not matter, because each branch matches
                // one distinct value.
                ClientAPIRequest.ProjectsSaveAs -> ProjectsSaveAs(parse(params, RPCRequestProjectsSaveAsParams::class.java))
                ClientAPIRequest.ProjectsShare -> ProjectsShare(parse(params, RPCRequestProjectsShareParams::class.java))
                ClientAPIRequest.ProjectsShowOpenDialog -> ProjectsShowOpenDialog(parse(params, RPCRequestProjectsShowOpenDialogParams::class.java))
                ClientAPIRequest.ProjectsChangeProjectFolder -> ProjectsChangeProjectFolder(parse(params, RPCRequestProjectsChangeProjectFolderParams::class.java))
                ClientAPIRequest.PythonEnablepythonkeyboard -> EnablePythonKeyboard(parse(params, RPCRequestEnablePythonKeyboardParams::class.java))
                ClientAPIRequest.PythonDisablepythonkeyboard -> DisablePythonKeyboard(parse(params, RPCRequestDisablePythonKeyboardParams::class.java))
                ClientAPIRequest.PythonTriggerpaste -> PythonTriggerPaste(parse(params, RPCRequestPythonTriggerPasteParams::class.java))
                ClientAPIRequest.SettingsSave -> SettingsSave(parse(params, RPCRequestSettingsSaveParams::class.java))
                // In every branch the constructed subclass's method equals the matched value, so
                // method on the result always reports the request that was received. Keep that
                // true when adding branches.
                ClientAPIRequest.GamepadSubscribe -> GamepadSubscribe(parse(params, RPCRequestGamepadSubscribeParams::class.java))
            }
        }
    }
}
