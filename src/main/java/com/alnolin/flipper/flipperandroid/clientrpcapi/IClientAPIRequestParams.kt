/*
 * Describes one parameter object for every client RPC route, keyed by the route path string.
 * Jackson turns it to and from JSON through `toJson` and `fromJson`, and both rely on the `mapper`
 * in scope. Routes with their own request type get that typed object. Routes with no typed
 * parameters take a loose `Map<String, Any?>`, which holds any JSON object's entries as they
 * arrive. Nothing else is stored and there is no mutable state; an instance is built once, either
 * by the constructor or by `fromJson`, and read through its properties.
 */
package com.alnolin.flipper.flipperandroid.clientrpcapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.core.type.TypeReference

/**
 * Each property pairs a route key with that route's parameters, and the annotation value is the
 * exact JSON key, matched character for character. Most keys begin with "/", while the
 * `device/...` and `gamepad/...` keys do not, so a client must send them in that form. Every
 * property is non-null and flagged `required = true`, so a complete JSON text carries one entry
 * per route. Each key sits on both the getter and the field, so writing (which reads getters) and
 * reading use the same key, and renaming one target without the other would break round trips. As
 * a data class, equality and `copy` cover every route entry.
 */
data class IClientAPIRequestParams(

    @get:JsonProperty(value = "/audio/checkrecordingpermission", required = true)
    @field:JsonProperty(value = "/audio/checkrecordingpermission", required = true)
    val audioCheckrecordingpermission: Map<String, Any?>,

    @get:JsonProperty(value = "/audio/startrecording", required = true)
    @field:JsonProperty(value = "/audio/startrecording", required = true)
    val audioStartrecording: Map<String, Any?>,

    @get:JsonProperty(value = "/audio/startreportinglevels", required = true)
    @field:JsonProperty(value = "/audio/startreportinglevels", required = true)
    val audioStartreportinglevels: Map<String, Any?>,

    @get:JsonProperty(value = "/audio/stoprecording", required = true)
    @field:JsonProperty(value = "/audio/stoprecording", required = true)
    val audioStoprecording: Map<String, Any?>,

    @get:JsonProperty(value = "/audio/stopreportinglevels", required = true)
    @field:JsonProperty(value = "/audio/stopreportinglevels", required = true)
    val audioStopreportinglevels: Map<String, Any?>,

    @get:JsonProperty(value = "/configuration/request", required = true)
    @field:JsonProperty(value = "/configuration/request", required = true)
    val configurationRequest: Map<String, Any?>,

    @get:JsonProperty(value = "/content/cleantemp", required = true)
    @field:JsonProperty(value = "/content/cleantemp", required = true)
    val contentCleantemp: RPCRequestContentCleanTempParams,

    @get:JsonProperty(value = "/content/codestackresponse", required = true)
    @field:JsonProperty(value = "/content/codestackresponse", required = true)
    val contentCodestackresponse: RPCRequestContentCodestackResponseParams,

    @get:JsonProperty(value = "/content/confirmdownloadresource", required = true)
    @field:JsonProperty(value = "/content/confirmdownloadresource", required = true)
    val contentConfirmdownloadresource: RPCRequestContentConfirmDownloadResourceParams,

    @get:JsonProperty(value = "/content/deletecontent", required = true)
    @field:JsonProperty(value = "/content/deletecontent", required = true)
    val contentDeletecontent: Map<String, Any?>,

    @get:JsonProperty(value = "/content/deleteresources", required = true)
    @field:JsonProperty(value = "/content/deleteresources", required = true)
    val contentDeleteresources: RPCRequestContentDeleteResourcesParams,

    @get:JsonProperty(value = "/content/openlink", required = true)
    @field:JsonProperty(value = "/content/openlink", required = true)
    val contentOpenlink: RPCRequestContentOpenExternalLinkParams,

    @get:JsonProperty(value = "/content/writeresource", required = true)
    @field:JsonProperty(value = "/content/writeresource", required = true)
    val contentWriteresource: RPCRequestContentWriteResourceParams,

    @get:JsonProperty(value = "/hub/connect", required = true)
    @field:JsonProperty(value = "/hub/connect", required = true)
    val hubConnect: RPCRequestHubConnectParams,

    @get:JsonProperty(value = "/hub/connections", required = true)
    @field:JsonProperty(value = "/hub/connections", required = true)
    val hubConnections: Map<String, Any?>,

    @get:JsonProperty(value = "/hub/connections/validate", required = true)
    @field:JsonProperty(value = "/hub/connections/validate", required = true)
    val hubConnectionsValidate: Map<String, Any?>,

    @get:JsonProperty(value = "/hub/disconnect", required = true)
    @field:JsonProperty(value = "/hub/disconnect", required = true)
    val hubDisconnect: RPCRequestHubDisconnectParams,

    @get:JsonProperty(value = "/hub/send", required = true)
    @field:JsonProperty(value = "/hub/send", required = true)
    val hubSend: RPCRequestHubSendParams,

    @get:JsonProperty(value = "/hub/startscan", required = true)
    @field:JsonProperty(value = "/hub/startscan", required = true)
    val hubStartscan: RPCRequestHubStartScanParams,

    @get:JsonProperty(value = "/hub/stopscan", required = true)
    @field:JsonProperty(value = "/hub/stopscan", required = true)
    val hubStopscan: RPCRequestHubStopScanParams,

    @get:JsonProperty(value = "/hub/updatingFirmware", required = true)
    @field:JsonProperty(value = "/hub/updatingFirmware", required = true)
    val hubUpdatingFirmware: RPCRequestHubFirmwareUpdatingParams,

    @get:JsonProperty(value = "/menu/enableInitialItems", required = true)
    @field:JsonProperty(value = "/menu/enableInitialItems", required = true)
    val menuEnableInitialItems: Map<String, Any?>,

    @get:JsonProperty(value = "/menu/hideProjectItems", required = true)
    @field:JsonProperty(value = "/menu/hideProjectItems", required = true)
    val menuHideProjectItems: Map<String, Any?>,

    @get:JsonProperty(value = "/menu/showProjectItems", required = true)
    @field:JsonProperty(value = "/menu/showProjectItems", required = true)
    val menuShowProjectItems: Map<String, Any?>,

    @get:JsonProperty(value = "/misc/moveAppBack", required = true)
    @field:JsonProperty(value = "/misc/moveAppBack", required = true)
    val miscMoveAppBack: Map<String, Any?>,

    @get:JsonProperty(value = "/misc/requestrating", required = true)
    @field:JsonProperty(value = "/misc/requestrating", required = true)
    val miscRequestrating: Map<String, Any?>,

    @get:JsonProperty(value = "/navigation/request", required = true)
    @field:JsonProperty(value = "/navigation/request", required = true)
    val navigationRequest: Map<String, Any?>,

    @get:JsonProperty(value = "/ping", required = true)
    @field:JsonProperty(value = "/ping", required = true)
    val ping: Map<String, Any?>,

    @get:JsonProperty(value = "/projects/changeProjectFolder", required = true)
    @field:JsonProperty(value = "/projects/changeProjectFolder", required = true)
    val projectsChangeProjectFolder: RPCRequestProjectsChangeProjectFolderParams,

    @get:JsonProperty(value = "/projects/delete", required = true)
    @field:JsonProperty(value = "/projects/delete", required = true)
    val projectsDelete: RPCRequestProjectsDeleteParams,

    @get:JsonProperty(value = "/projects/initialprojects", required = true)
    @field:JsonProperty(value = "/projects/initialprojects", required = true)
    val projectsInitialprojects: Map<String, Any?>,

    @get:JsonProperty(value = "/projects/list", required = true)
    @field:JsonProperty(value = "/projects/list", required = true)
    val projectsList: Map<String, Any?>,

    @get:JsonProperty(value = "/projects/move", required = true)
    @field:JsonProperty(value = "/projects/move", required = true)
    val projectsMove: RPCRequestProjectsMoveParams,

    @get:JsonProperty(value = "/projects/saveAs", required = true)
    @field:JsonProperty(value = "/projects/saveAs", required = true)
    val projectsSaveAs: RPCRequestProjectsSaveAsParams,

    @get:JsonProperty(value = "/projects/share", required = true)
    @field:JsonProperty(value = "/projects/share", required = true)
    val projectsShare: RPCRequestProjectsShareParams,

    @get:JsonProperty(value = "/projects/showOpenDialog", required = true)
    @field:JsonProperty(value = "/projects/showOpenDialog", required = true)
    val projectsShowOpenDialog: Map<String, Any?>,

    @get:JsonProperty(value = "/python/disablepythonkeyboard", required = true)
    @field:JsonProperty(value = "/python/disablepythonkeyboard", required = true)
    val pythonDisablepythonkeyboard: Map<String, Any?>,

    @get:JsonProperty(value = "/python/enablepythonkeyboard", required = true)
    @field:JsonProperty(value = "/python/enablepythonkeyboard", required = true)
    val pythonEnablepythonkeyboard: Map<String, Any?>,

    @get:JsonProperty(value = "/python/triggerpaste", required = true)
    @field:JsonProperty(value = "/python/triggerpaste", required = true)
    val pythonTriggerpaste: Map<String, Any?>,

    @get:JsonProperty(value = "/settings/save", required = true)
    @field:JsonProperty(value = "/settings/save", required = true)
    val settingsSave: RPCRequestSettingsSaveParams,

    @get:JsonProperty(value = "device/selectFolder", required = true)
    @field:JsonProperty(value = "device/selectFolder", required = true)
    val deviceSelectFolder: RPCRequestDeviceSelectFolderParams,

    @get:JsonProperty(value = "device/setorientation", required = true)
    @field:JsonProperty(value = "device/setorientation", required = true)
    val deviceSetorientation: RPCRequestDeviceSetOrientationParams,

    @get:JsonProperty(value = "gamepad/subscribe", required = true)
    @field:JsonProperty(value = "gamepad/subscribe", required = true)
    val gamepadSubscribe: RPCRequestGamepadSubscribeParams
) {
    // `@Throws` exists for Java callers: `JsonProcessingException` is a checked exception in Java,
    // and without the annotation Java code could not catch it here. Kotlin callers are not forced
    // to handle it.
    @Throws(JsonProcessingException::class)
    fun toJson() : String {
        // Output keys come from the getter annotations, so the JSON object holds route paths such
        // as "/ping" rather than Kotlin names such as `ping`. Map-typed routes write their entries
        // as nested objects, so an empty map becomes `{}`.
        return mapper.writeValueAsString(this)
    }
    // Reading sits in the companion so that callers write `IClientAPIRequestParams.fromJson(text)`
    // without having an instance first; `toJson` is the instance-side counterpart.
    companion object {
        /**
         * Failures reach the caller unchanged. Malformed JSON, a value of the wrong shape for a
         * typed route, or a null where a non-null parameter type is expected all surface as
         * `JsonProcessingException` or one of its subclasses, and no partial object is returned.
         */
        @Throws(JsonProcessingException::class)
        fun fromJson(json: String): IClientAPIRequestParams {
            // The anonymous `TypeReference` subclass records the target type at runtime. For this
            // non-generic class it resolves to the same type as a plain class literal. Map-typed
            // routes accept any JSON object, so their contents are not checked here; for example,
            // `"/ping": {"a": 1}` yields a map holding `a` to `1`. Typed routes are shaped by
            // their own classes.
            return mapper.readValue(json, object : TypeReference<IClientAPIRequestParams>(){})
        }
    }
}
