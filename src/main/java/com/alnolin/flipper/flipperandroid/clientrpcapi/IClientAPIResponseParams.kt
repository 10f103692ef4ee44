/*
 * Models one payload whose properties hold the response parameters of each client RPC route, keyed
 * by the route string. Each property is bound to its route key through JsonProperty annotations on
 * both the getter and the backing field. The getter annotation sets the name used when writing,
 * and the field annotation keeps the same name on the field. toJson and fromJson both go through
 * the shared mapper, so one instance can be written to JSON text and read back under the same
 * keys. Most routes carry an untyped Map<String, Any?>, while a few carry dedicated RPCResponse
 * parameter types.
 */
package com.alnolin.flipper.flipperandroid.clientrpcapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.module.kotlin.readValue

/**
 * Every constructor parameter is non-null and marked required, so a JSON object missing any route
 * key cannot be turned into an instance, and a caller building one in code must supply a value for
 * all 44 routes. Route keys are matched exactly as written, including the leading slash on most
 * keys and its absence on the device and gamepad keys. The Map<String, Any?> properties take any
 * JSON object as-is, with nested objects and arrays left as untyped values. The RPCResponse-typed
 * properties are bound through their own classes' mappings instead.
 */
data class IClientAPIResponseParams (
	@get:JsonProperty("/audio/checkrecordingpermission", required = true) @field:JsonProperty("/audio/checkrecordingpermission", required = true) val audioCheckrecordingpermission: RPCResponseAudioCheckRecordingPermissionParams,
	@get:JsonProperty("/audio/startrecording", required = true) @field:JsonProperty("/audio/startrecording", required = true) val audioStartrecording: Map<String, Any?>,
	@get:JsonProperty("/audio/startreportinglevels", required = true) @field:JsonProperty("/audio/startreportinglevels", required = true) val audioStartreportinglevels: Map<String, Any?>,
	@get:JsonProperty("/audio/stoprecording", required = true) @field:JsonProperty("/audio/stoprecording", required = true) val audioStoprecording: RPCResponseAudioStopRecordingParams,
	@get:JsonProperty("/audio/stopreportinglevels", required = true) @field:JsonProperty("/audio/stopreportinglevels", required = true) val audioStopreportinglevels: Map<String, Any?>,
	@get:JsonProperty("/configuration/request", required = true) @field:JsonProperty("/configuration/request", required = true) val configurationRequest: Map<String, Any?>,
	@get:JsonProperty("/content/cleantemp", required = true) @field:JsonProperty("/content/cleantemp", required = true) val contentCleantemp: Map<String, Any?>,
	@get:JsonProperty("/content/codestackresponse", required = true) @field:JsonProperty("/content/codestackresponse", required = true) val contentCodestackresponse: Map<String, Any?>,
	@get:JsonProperty("/content/confirmdownloadresource", required = true) @field:JsonProperty("/content/confirmdownloadresource", required = true) val contentConfirmdownloadresource: Map<String, Any?>,
	@get:JsonProperty("/content/deletecontent", required = true) @field:JsonProperty("/content/deletecontent", required = true) val contentDeletecontent: Map<String, Any?>,
	@get:JsonProperty("/content/deleteresources", required = true) @field:JsonProperty("/content/deleteresources", required = true) val contentDeleteresources: Map<String, Any?>,
	@get:JsonProperty("/content/openlink", required = true) @field:JsonProperty("/content/openlink", required = true) val contentOpenlink: Map<String, Any?>,
	@get:JsonProperty("/content/writeresource", required = true) @field:JsonProperty("/content/writeresource", required = true) val contentWriteresource: Map<String, Any?>,
	@get:JsonProperty("/hub/connect", required = true) @field:JsonProperty("/hub/connect", required = true) val hubConnect: Map<String, Any?>,
	@get:JsonProperty("/hub/connections", required = true) @field:JsonProperty("/hub/connections", required = true) val hubConnections: RPCResponseHubGetConnectionsParams,
	@get:JsonProperty("/hub/connections/validate", required = true) @field:JsonProperty("/hub/connections/validate", required = true) val hubConnectionsValidate: Map<String, Any?>,
	@get:JsonProperty("/hub/disconnect", required = true) @field:JsonProperty("/hub/disconnect", required = true) val hubDisconnect: Map<String, Any?>,
	@get:JsonProperty("/hub/send", required = true) @field:JsonProperty("/hub/send", required = true) val hubSend: Map<String, Any?>,
	@get:JsonProperty("/hub/startscan", required = true) @field:JsonProperty("/hub/startscan", required = true) val hubStartscan: Map<String, Any?>,
	@get:JsonProperty("/hub/stopscan", required = true) @field:JsonProperty("/hub/stopscan", required = true) val hubStopscan: Map<String, Any?>,
	@get:JsonProperty("/hub/updatingFirmware", required = true) @field:JsonProperty("/hub/updatingFirmware", required = true) val hubUpdatingFirmware: Map<String, Any?>,
	@get:JsonProperty("/menu/enableInitialItems", required = true) @field:JsonProperty("/menu/enableInitialItems", required = true) val menuEnableInitialItems: Map<String, Any?>,
	@get:JsonProperty("/menu/hideProjectItems", required = true) @field:JsonProperty("/menu/hideProjectItems", required = true) val menuHideProjectItems: Map<String, Any?>,
	@get:JsonProperty("/menu/showProjectItems", required = true) @field:JsonProperty("/menu/showProjectItems", required = true) val menuShowProjectItems: Map<String, Any?>,
	@get:JsonProperty("/misc/moveAppBack", required = true) @field:JsonProperty("/misc/moveAppBack", required = true) val miscMoveAppBack: Map<String, Any?>,
	@get:JsonProperty("/misc/requestrating", required = true) @field:JsonProperty("/misc/requestrating", required = true) val miscRequestrating: Map<String, Any?>,
	@get:JsonProperty("/navigation/request", required = true) @field:JsonProperty("/navigation/request", required = true) val navigationRequest: Map<String, Any?>,
	@get:JsonProperty("/ping", required = true) @field:JsonProperty("/ping", required = true) val ping: Map<String, Any?>,
	@get:JsonProperty("/projects/changeProjectFolder", required = true) @field:JsonProperty("/projects/changeProjectFolder", required = true) val projectsChangeProjectFolder: Map<String, Any?>,
	@get:JsonProperty("/projects/delete", required = true) @field:JsonProperty("/projects/delete", required = true) val projectsDelete: Map<String, Any?>,
	@get:JsonProperty("/projects/initialprojects", required = true) @field:JsonProperty("/projects/initialprojects", required = true) val projectsInitialprojects: RPCResponseProjectsRequestInitialProjectsParams,
	@get:JsonProperty("/projects/list", required = true) @field:JsonProperty("/projects/list", required = true) val projectsList: RPCResponseProjectsRequestAllParams,
	@get:JsonProperty("/projects/move", required = true) @field:JsonProperty("/projects/move", required = true) val projectsMove: Map<String, Any?>,
	@get:JsonProperty("/projects/saveAs", required = true) @field:JsonProperty("/projects/saveAs", required = true) val projectsSaveAs: RPCResponseProjectsSaveAsParams,
	@get:JsonProperty("/projects/share", required = true) @field:JsonProperty("/projects/share", required = true) val projectsShare: Map<String, Any?>,
	@get:JsonProperty("/projects/showOpenDialog", required = true) @field:JsonProperty("/projects/showOpenDialog", required = true) val projectsShowOpenDialog: Map<String, Any?>,
	@get:JsonProperty("/python/disablepythonkeyboard", required = true) @field:JsonProperty("/python/disablepythonkeyboard", required = true) val pythonDisablepythonkeyboard: Map<String, Any?>,
	@get:JsonProperty("/python/enablepythonkeyboard", required = true) @field:JsonProperty("/python/enablepythonkeyboard", required = true) val pythonEnablepythonkeyboard: Map<String, Any?>,
	@get:JsonProperty("/python/triggerpaste", required = true) @field:JsonProperty("/python/triggerpaste", required = true) val pythonTriggerpaste: Map<String, Any?>,
	@get:JsonProperty("/settings/save", required = true) @field:JsonProperty("/settings/save", required = true) val settingsSave: Map<String, Any?>,
	@get:JsonProperty("device/selectFolder", required = true) @field:JsonProperty("device/selectFolder", required = true) val deviceSelectFolder: RPCResponseDeviceSelectFolderParams,
	@get:JsonProperty("device/setorientation", required = true) @field:JsonProperty("device/setorientation", required = true) val deviceSetorientation: Map<String, Any?>,
	@get:JsonProperty("gamepad/subscribe", required = true) @field:JsonProperty("gamepad/subscribe", required = true) val gamepadSubscribe: Map<String, Any?>
) {
	// Produces a single JSON object whose keys are the route strings from the getter annotations
	// rather than the Kotlin property names. For example, a ping value of emptyMap() appears as
	// "/ping":{} under default Jackson settings. The result depends on how the shared mapper is
	// configured, so changing that mapper changes this output.
	fun toJson() = mapper.writeValueAsString(this)

	// Holds the parsing entry point so callers can build an instance from text without first
	// having an object, mirroring toJson on the instance side.
	companion object {
		// Uses the reified readValue extension from jackson-module-kotlin, so the full target type
		// reaches Jackson without a class argument. Mapping errors propagate to the caller as
		// Jackson exceptions instead of being caught here. These include malformed JSON and a
		// route value that does not fit its declared type, such as a number where a map is
		// expected.
		fun fromJson(json: String) = mapper.readValue<IClientAPIResponseParams>(json)
	}
}
