/*
 * Launches the app as a JUnit test that runs for a fixed time. The hubs are installed before the
 * host starts, and output is flushed so the addresses show before the long wait.
 */
package com.alnolin.flipper.flipperandroid.start

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start on this machine, with Robolectric as its host (see the README): runs the app for
 * -Dapp.seconds (default 300) and prints the addresses of its two servers. The normal test run leaves
 * it out.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun run() {
        StandInHubs.install()
        val host = AppHost.start()
        println("WebSocket JSON-RPC server: ws://127.0.0.1:${host.wsPort}")
        println("HTTP server: http://127.0.0.1:${host.httpPort}")
        println("Main page: ${host.mainUrl}")
        System.out.flush()
        // app.seconds is read as whole seconds, so -Dapp.seconds=60 turns the looper for 60000 ms;
        // a value that is not a number throws NumberFormatException.
        host.turn(System.getProperty("app.seconds", "300").toLong() * 1000)
        host.destroy()
    }
}
