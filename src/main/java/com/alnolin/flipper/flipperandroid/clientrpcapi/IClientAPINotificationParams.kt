/*
 * A Jackson data model that holds one typed parameter payload for each client notification key and
 * turns it to and from JSON with the shared `mapper`. The constructor properties carry the JSON
 * key names; `toJson` writes the whole object and `fromJson` in the companion builds one from
 * text. Both go through the same `mapper`, so its configuration governs both directions, and a
 * round trip uses the same key strings.
 */
package com.alnolin.flipper.flipperandroid.clientrpcapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.module.kotlin.readValue

/**
 * Each annotation sits on both the getter (read when writing) and the field, so the JSON key is
 * the same in both directions. The keys must match exactly: several have a leading slash and
 * several do not (the `hub/devicefound` key has none, while `/hub/connected` does), and `navigate`
 * falls back to its property name. Every property is non-null, has no default and is marked
 * required, so JSON missing any one key cannot be read into this class. The `Map<String, Any>`
 * entries take any JSON object, for example `{}` for `host/lifecycle/background`.
 */
data class IClientAPINotificationParams (
    @get:JsonProperty(value = "/audio/levelupdate", required = true) @field:JsonProperty(value = "/audio/levelupdate", required = true) val audioLevelupdate: RPCNotifyAudioLevelUpdateParams,

    @get:JsonProperty(value = "/configuration/changed", required = true) @field:JsonProperty(value = "/configuration/changed", required = true) val configurationChanged: RPCNotifyConfigurationChangedParams,

    @get:JsonProperty(value = "/content/codestackrequest", required = true) @field:JsonProperty(value = "/content/codestackrequest", required = true) val contentCodestackrequest: RPCNotifyContentCodeStackRequestParams,

    @get:JsonProperty(value = "/content/contentdeleted", required = true) @field:JsonProperty(value = "/content/contentdeleted", required = true) val contentContentdeleted: Map<String, Any>,

    @get:JsonProperty(value = "/content/contentrestored", required = true) @field:JsonProperty(value = "/content/contentrestored", required = true) val contentContentrestored: Map<String, Any>,

    @get:JsonProperty(value = "/hub/connected", required = true) @field:JsonProperty(value = "/hub/connected", required = true) val hubConnected: RPCNotifyHubConnectedParams,

    @get:JsonProperty(value = "/hub/connecting", required = true) @field:JsonProperty(value = "/hub/connecting", required = true) val hubConnecting: Map<String, Any>,

    @get:JsonProperty(value = "/hub/connectionfailed", required = true) @field:JsonProperty(value = "/hub/connectionfailed", required = true) val hubConnectionfailed: Map<String, Any>,

    @get:JsonProperty(value = "/hub/didReceiveMessage", required = true) @field:JsonProperty(value = "/hub/didReceiveMessage", required = true) val hubDidReceiveMessage: RPCNotifyHubDidReceiveMessageParams,

    @get:JsonProperty(value = "/hub/disconnected", required = true) @field:JsonProperty(value = "/hub/disconnected", required = true) val hubDisconnected: RPCNotifyHubDisconnectedParams,

    @get:JsonProperty(value = "/hub/scanningstopped", required = true) @field:JsonProperty(value = "/hub/scanningstopped", required = true) val hubScanningstopped: RPCNotifyHubScanningStoppedParams,

    @get:JsonProperty(value = "/menu/itemClicked", required = true) @field:JsonProperty(value = "/menu/itemClicked", required = true) val menuItemClicked: RPCNotifyMenuItemClickedParams,

    @get:JsonProperty(value = "/menu/navigateHistory", required = true) @field:JsonProperty(value = "/menu/navigateHistory", required = true) val menuNavigateHistory: RPCNotifyMenuNavigateHistoryParams,

    @get:JsonProperty(value = "/projects/moved", required = true) @field:JsonProperty(value = "/projects/moved", required = true) val projectsMoved: Map<String, Any>,

    @get:JsonProperty(value = "/projects/opennotification", required = true) @field:JsonProperty(value = "/projects/opennotification", required = true) val projectsOpennotification: RPCNotifyProjectsRequestOpenParams,

    @get:JsonProperty(value = "/python/paste", required = true) @field:JsonProperty(value = "/python/paste", required = true) val pythonPaste: RPCNotifyPythonPasteParams,

    @get:JsonProperty(value = "/python/presskeyboardbutton", required = true) @field:JsonProperty(value = "/python/presskeyboardbutton", required = true) val pythonPresskeyboardbutton: RPCNotifyPythonPressKeyboardButtonParams,

    @get:JsonProperty(value = "gamepad/connected", required = true) @field:JsonProperty(value = "gamepad/connected", required = true) val gamepadConnected: RPCNotifyGamepadConnectedParams,

    @get:JsonProperty(value = "gamepad/disconnected", required = true) @field:JsonProperty(value = "gamepad/disconnected", required = true) val gamepadDisconnected: RPCNotifyGamepadDisconnectedParams,

    @get:JsonProperty(value = "gamepad/snapshot", required = true) @field:JsonProperty(value = "gamepad/snapshot", required = true) val gamepadSnapshot: RPCNotifyGamepadSnapshotParams,

    @get:JsonProperty(value = "host/keyboard/overlay", required = true) @field:JsonProperty(value = "host/keyboard/overlay", required = true) val hostKeyboardOverlay: RPCNotifyHostKeyboardOverlayParams,

    @get:JsonProperty(value = "host/lifecycle/background", required = true) @field:JsonProperty(value = "host/lifecycle/background", required = true) val hostLifecycleBackground: Map<String, Any>,

    @get:JsonProperty(value = "host/lifecycle/foreground", required = true) @field:JsonProperty(value = "host/lifecycle/foreground", required = true) val hostLifecycleForeground: Map<String, Any>,

    @get:JsonProperty(value = "hub/devicefound", required = true) @field:JsonProperty(value = "hub/devicefound", required = true) val hubDevicefound: RPCNotifyHubDeviceFoundParams,

    @get:JsonProperty(required = true) @field:JsonProperty(required = true) val navigate: RPCNotifyNavigateParams
) {
    // Serializes this instance through the getters' key names, so the output holds every entry,
    // including the untyped maps. `@Throws` exposes the checked Jackson exception to Java callers,
    // who would otherwise not be told of it.
    @Throws(JsonProcessingException::class)
    fun toJson() = mapper.writeValueAsString(this)

    // Gives the parser a static-style entry point, so callers need no instance before they have
    // JSON.
    companion object {
        // The reified Kotlin `readValue` takes its target type from the type argument, so no class
        // literal is passed. Malformed text, or text lacking any required key, throws instead of
        // returning a partly filled object.
        @Throws(JsonProcessingException::class)
        fun fromJson(json: String) = mapper.readValue<IClientAPINotificationParams>(json)
    }
}
