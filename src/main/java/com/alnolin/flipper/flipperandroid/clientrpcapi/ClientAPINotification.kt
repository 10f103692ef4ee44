package com.alnolin.flipper.flipperandroid.clientrpcapi

/**
 * Notifications exchanged with the client, each identified by its path value.
 */
enum class ClientAPINotification(val value: String) {
    /**
     * Notifies client that the audio level has updated
     */
    AudioLevelupdate("/audio/levelupdate"),

    /**
     * Notifies client that the client configuration has changed
     */
    ConfigurationChanged("/configuration/changed"),

    /**
     * Notifies client that code stack is requested
     */
    ContentCodestackrequest("/content/codestackrequest"),

    /**
     * Notifies client that content was deleted
     */
    ContentContentdeleted("/content/contentdeleted"),

    /**
     * Notifies client that content was restored
     */
    ContentContentrestored("/content/contentrestored"),

    /**
     * Gamepad has been connected
     */
    GamepadConnected("gamepad/connected"),

    /**
     * Gamepad has been detached
     */
    GamepadDisconnected("gamepad/disconnected"),

    /**
     * A gamepad snapshot
     */
    GamepadSnapshot("gamepad/snapshot"),

    /**
     * Informs client that the onscreen keyboard has been activated or deactivated
     */
    HostKeyboardOverlay("host/keyboard/overlay"),

    /**
     * Notification that the app is moving to the background
     */
    HostLifecycleBackground("host/lifecycle/background"),

    /**
     * Notification that the app is coming to the foreground
     */
    HostLifecycleForeground("host/lifecycle/foreground"),

    /**
     * Hub connected
     */
    HubConnected("/hub/connected"),

    /**
     * Hub is connecting
     */
    HubConnecting("/hub/connecting"),

    /**
     * Hub connection failed
     */
    HubConnectionfailed("/hub/connectionfailed"),

    /**
     * A device was found
     */
    HubDevicefound("hub/devicefound"),

    /**
     * A message was received from the hub
     */
    HubDidReceiveMessage("/hub/didReceiveMessage"),

    /**
     * Hub disconnected
     */
    HubDisconnected("/hub/disconnected"),

    /**
     * Hub scanning stopped
     */
    HubScanningstopped("/hub/scanningstopped"),

    /**
     * A menu item has been clicked
     */
    MenuItemClicked("/menu/itemClicked"),

    /**
     * Notifies client to navigate the history
     */
    MenuNavigateHistory("/menu/navigateHistory"),

    /**
     * Navigation notification
     */
    Navigate("navigate"),

    /**
     * Notifies client that projects have been moved
     */
    ProjectsMoved("/projects/moved"),

    /**
     * Notifies client that a project should be opened
     */
    ProjectsOpennotification("/projects/opennotification"),

    /**
     * Pastes content for Python
     */
    PythonPaste("/python/paste"),

    /**
     * Presses a key on the virtual Python keyboard
     */
    PythonPresskeyboardbutton("/python/presskeyboardbutton");

    /**
     * This lookup is the inverse of value: fromValue(c.value) returns c for every constant. A new
     * constant therefore needs a matching branch here too. Without one, its own value string
     * throws.
     */
    companion object {
        /**
         * Matching is exact and case-sensitive, with no trimming or normalising. The leading slash
         * is part of the key, and entries differ on it. "gamepad/connected" resolves to
         * GamepadConnected while "/gamepad/connected" throws, yet "/hub/connected" resolves and
         * "hub/connected" throws. "hub/devicefound", "navigate" and the host/ paths also have no
         * slash. Mixed case counts too, so "/hub/didreceivemessage" does not match
         * "/hub/didReceiveMessage". Any unknown or empty string throws IllegalArgumentException
         * with no message rather than returning null.
         */
        fun fromValue(value: String): ClientAPINotification = when (value) {
            "/audio/levelupdate" -> AudioLevelupdate
            "/configuration/changed" -> ConfigurationChanged
            "/content/codestackrequest" -> ContentCodestackrequest
            "/content/contentdeleted" -> ContentContentdeleted
            "/content/contentrestored" -> ContentContentrestored
            "gamepad/connected" -> GamepadConnected
            "gamepad/disconnected" -> GamepadDisconnected
            "gamepad/snapshot" -> GamepadSnapshot
            "host/keyboard/overlay" -> HostKeyboardOverlay
            "host/lifecycle/background" -> HostLifecycleBackground
            "host/lifecycle/foreground" -> HostLifecycleForeground
            "/hub/connected" -> HubConnected
            "/hub/connecting" -> HubConnecting
            "/hub/connectionfailed" -> HubConnectionfailed
            "hub/devicefound" -> HubDevicefound
            "/hub/didReceiveMessage" -> HubDidReceiveMessage
            "/hub/disconnected" -> HubDisconnected
            "/hub/scanningstopped" -> HubScanningstopped
            "/menu/itemClicked" -> MenuItemClicked
            "/menu/navigateHistory" -> MenuNavigateHistory
            "navigate" -> Navigate
            "/projects/moved" -> ProjectsMoved
            "/projects/opennotification" -> ProjectsOpennotification
            "/python/paste" -> PythonPaste
            "/python/presskeyboardbutton" -> PythonPresskeyboardbutton
            else -> throw IllegalArgumentException()
        }
    }
}
