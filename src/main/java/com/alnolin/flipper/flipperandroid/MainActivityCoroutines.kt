/*
 * Lifecycle and back-button hooks that turn host events into notifications sent through
 * App.wsServer, so they rely on App.onCreate having set that server.
 */
package com.alnolin.flipper.flipperandroid

import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCNotifyMenuNavigateHistoryParams
import com.alnolin.flipper.flipperandroid.server.RPCNotification

/**
 * The app came to the foreground: the client connections are kept alive, then told.
 */
fun onResumeCoroutine() {
    App.wsServer.resetConnectionLostTimer()
    App.wsServer.notify(RPCNotification.HostLifecycleForeground(mapOf()))
}

/**
 * Sends the background notice with empty params; nothing else changes on pause.
 */
fun onPauseCoroutine() {
    App.wsServer.notify(RPCNotification.HostLifecycleBackground(mapOf()))
}

/**
 * Back goes back in the client's history instead of closing the app.
 */
fun onBackPressedCoroutine() {
    App.wsServer.notify(RPCNotification.MenuNavigateHistory(RPCNotifyMenuNavigateHistoryParams(direction = "back")))
}
