package com.alnolin.flipper.flipperandroid.clientrpcapi

/**
 * API requests from the client, each identified by its path value.
 */
enum class ClientAPIRequest(val value: String) {
    /**
     * Checks if the microphone recording permission has been granted
     */
    AudioCheckrecordingpermission("/audio/checkrecordingpermission"),

    /**
     * Starts recording user speech
     */
    AudioStartrecording("/audio/startrecording"),

    /**
     * Tells client to start sending notifications of audio level
     */
    AudioStartreportinglevels("/audio/startreportinglevels"),

    /**
     * Stops recording user speech
     */
    AudioStoprecording("/audio/stoprecording"),

    /**
     * Tells client to stop sending notifications of audio level
     */
    AudioStopreportinglevels("/audio/stopreportinglevels"),

    /**
     * Client configuration request
     */
    ConfigurationRequest("/configuration/request"),

    /**
     * Cleans up the content in the temp folder
     */
    ContentCleantemp("/content/cleantemp"),

    /**
     * Response to a code stack request
     */
    ContentCodestackresponse("/content/codestackresponse"),

    /**
     * Confirms the download resource request
     */
    ContentConfirmdownloadresource("/content/confirmdownloadresource"),

    /**
     * Deletes content
     */
    ContentDeletecontent("/content/deletecontent"),

    /**
     * Deletes resources
     */
    ContentDeleteresources("/content/deleteresources"),

    /**
     * Opens the given link
     */
    ContentOpenlink("/content/openlink"),

    /**
     * Writes a resource
     */
    ContentWriteresource("/content/writeresource"),

    /**
     * Lets the user select a folder
     */
    DeviceSelectFolder("device/selectFolder"),

    /**
     * Sets the orientation of the device
     */
    DeviceSetorientation("device/setorientation"),

    /**
     * Subscribes to gamepad events
     */
    GamepadSubscribe("gamepad/subscribe"),

    /**
     * Connects to a given hub
     */
    HubConnect("/hub/connect"),

    /**
     * Retrieves list of known connections
     */
    HubConnections("/hub/connections"),

    /**
     * Validates known connections
     */
    HubConnectionsValidate("/hub/connections/validate"),

    /**
     * Disconnect a hub from the app
     */
    HubDisconnect("/hub/disconnect"),

    /**
     * Sends data to a hub
     */
    HubSend("/hub/send"),

    /**
     * Starts scanning for BLE hubs
     */
    HubStartscan("/hub/startscan"),

    /**
     * Stops scanning for BLE hubs
     */
    HubStopscan("/hub/stopscan"),

    /**
     * Hub firmware update status
     */
    HubUpdatingFirmware("/hub/updatingFirmware"),

    /**
     * Enables the initial menu items
     */
    MenuEnableInitialItems("/menu/enableInitialItems"),

    /**
     * Hides the project menu items
     */
    MenuHideProjectItems("/menu/hideProjectItems"),

    /**
     * Shows the project menu items
     */
    MenuShowProjectItems("/menu/showProjectItems"),

    /**
     * Sends the app to the background
     */
    MiscMoveAppBack("/misc/moveAppBack"),

    /**
     * Requests a rating prompt
     */
    MiscRequestrating("/misc/requestrating"),

    /**
     * Navigation request
     */
    NavigationRequest("/navigation/request"),

    /**
     * Pings the back-end
     */
    Ping("/ping"),

    /**
     * Changes the project folder
     */
    ProjectsChangeProjectFolder("/projects/changeProjectFolder"),

    /**
     * Deletes an existing project
     */
    ProjectsDelete("/projects/delete"),

    /**
     * Loads initial projects
     */
    ProjectsInitialprojects("/projects/initialprojects"),

    /**
     * Lists all existing projects
     */
    ProjectsList("/projects/list"),

    /**
     * Moves an existing project
     */
    ProjectsMove("/projects/move"),

    /**
     * Saves a project under a new name
     */
    ProjectsSaveAs("/projects/saveAs"),

    /**
     * Shares a project
     */
    ProjectsShare("/projects/share"),

    /**
     * Shows an open dialog
     */
    ProjectsShowOpenDialog("/projects/showOpenDialog"),

    /**
     * Disables the virtual Python keyboard
     */
    PythonDisablepythonkeyboard("/python/disablepythonkeyboard"),

    /**
     * Enables the virtual Python keyboard
     */
    PythonEnablepythonkeyboard("/python/enablepythonkeyboard"),

    /**
     * Triggers a paste for Python
     */
    PythonTriggerpaste("/python/triggerpaste"),

    /**
     * Saves the settings
     */
    SettingsSave("/settings/save");

    /**
     * This lookup is the inverse of value: fromValue(r.value) returns r for every constant. Each
     * branch must repeat its constant's string exactly, and a new constant needs a new branch
     * here. Otherwise parsing its own path throws even though the constant exists. Paths from
     * ClientAPINotification are not accepted here. For example, "/projects/moved" is a
     * notification and throws, while "/projects/move" resolves to ProjectsMove.
     */
    companion object {
        /**
         * Matching is whole-string equality, not prefix or segment matching. "/hub/connections"
         * and "/hub/connections/validate" are distinct requests, and neither path matches the
         * other. Extra text such as a trailing slash or a query part makes the lookup throw. Case
         * matters, so "/projects/saveas" throws while "/projects/saveAs" resolves. Likewise
         * "device/selectfolder" throws where "device/selectFolder" resolves. The leading slash is
         * significant and not uniform across entries. The device/ and gamepad/ paths have none,
         * and "/device/setorientation" or "/gamepad/subscribe" would throw. Every unrecognised or
         * empty string throws IllegalArgumentException without a message. Code that dispatches on
         * incoming paths therefore sees an unknown route as that exception, never as null.
         */
        fun fromValue(value: String): ClientAPIRequest = when (value) {
            "/audio/checkrecordingpermission" -> AudioCheckrecordingpermission
            "/audio/startrecording" -> AudioStartrecording
            "/audio/startreportinglevels" -> AudioStartreportinglevels
            "/audio/stoprecording" -> AudioStoprecording
            "/audio/stopreportinglevels" -> AudioStopreportinglevels
            "/configuration/request" -> ConfigurationRequest
            "/content/cleantemp" -> ContentCleantemp
            "/content/codestackresponse" -> ContentCodestackresponse
            "/content/confirmdownloadresource" -> ContentConfirmdownloadresource
            "/content/deletecontent" -> ContentDeletecontent
            "/content/deleteresources" -> ContentDeleteresources
            "/content/openlink" -> ContentOpenlink
            "/content/writeresource" -> ContentWriteresource
            "device/selectFolder" -> DeviceSelectFolder
            "device/setorientation" -> DeviceSetorientation
            "gamepad/subscribe" -> GamepadSubscribe
            "/hub/connect" -> HubConnect
            "/hub/connections" -> HubConnections
            "/hub/connections/validate" -> HubConnectionsValidate
            "/hub/disconnect" -> HubDisconnect
            "/hub/send" -> HubSend
            "/hub/startscan" -> HubStartscan
            "/hub/stopscan" -> HubStopscan
            "/hub/updatingFirmware" -> HubUpdatingFirmware
            "/menu/enableInitialItems" -> MenuEnableInitialItems
            "/menu/hideProjectItems" -> MenuHideProjectItems
            "/menu/showProjectItems" -> MenuShowProjectItems
            "/misc/moveAppBack" -> MiscMoveAppBack
            "/misc/requestrating" -> MiscRequestrating
            "/navigation/request" -> NavigationRequest
            "/ping" -> Ping
            "/projects/changeProjectFolder" -> ProjectsChangeProjectFolder
            "/projects/delete" -> ProjectsDelete
            "/projects/initialprojects" -> ProjectsInitialprojects
            "/projects/list" -> ProjectsList
            "/projects/move" -> ProjectsMove
            "/projects/saveAs" -> ProjectsSaveAs
            "/projects/share" -> ProjectsShare
            "/projects/showOpenDialog" -> ProjectsShowOpenDialog
            "/python/disablepythonkeyboard" -> PythonDisablepythonkeyboard
            "/python/enablepythonkeyboard" -> PythonEnablepythonkeyboard
            "/python/triggerpaste" -> PythonTriggerpaste
            "/settings/save" -> SettingsSave
            else -> throw IllegalArgumentException()
        }
    }
}
