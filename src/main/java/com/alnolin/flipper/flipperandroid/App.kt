/*
 * Sets up process-wide state when the app starts: it creates the single WebSocket and web server
 * instances held in the companion object, initializes error reporting, and listens for Bluetooth
 * adapter state changes. The servers are created in onCreate, so the lateinit properties must not
 * be read before the Application has been created.
 */
package com.alnolin.flipper.flipperandroid

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import com.alnolin.flipper.flipperandroid.connectionmanager.ConnectionManager
import com.alnolin.flipper.flipperandroid.connectionmanager.ScanManager
import com.alnolin.flipper.flipperandroid.helpers.SentryHelper
import com.alnolin.flipper.flipperandroid.server.WSServer
import com.alnolin.flipper.flipperandroid.server.WebServer

class App : Application() {

    /**
     * Bluetooth switched off stops the Bluetooth scans and closes the Bluetooth connections.
     */
    private val bluetoothStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra gives -1, which never equals STATE_OFF, so only a real switch-off
            // stops the scans and closes the connections.
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                ScanManager.stopBluetoothScanning()
                ConnectionManager.closeAllBluetoothConnections()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        wsServer = WSServer()
        webServer = WebServer()
        SentryHelper.initialize(this)
        registerReceiver(bluetoothStateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
    }

    companion object {
        /**
         * The one WebSocket server and the one web server of the app; MainActivity starts them.
         */
        lateinit var wsServer: WSServer
            private set
        lateinit var webServer: WebServer
            private set
    }
}
