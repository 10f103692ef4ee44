/*
 * Opens, tracks and closes hub connections over Bluetooth Classic, Bluetooth LE and USB serial,
 * keyed by device id, and reports the changes to WebSocket clients. connectDevice creates or
 * reuses a PendingConnection that collects caller callbacks while the connection opens. The open
 * callback calls handleConnectionOpened, which resolves those callbacks, moves a successful
 * connection into connections and sends HubConnected. Both steps lock on the connections map, so a
 * pending entry and its callback list change under one lock. Disconnecting closes the connection,
 * drops it from the map and always sends HubDisconnected.
 */
package com.alnolin.flipper.flipperandroid.connectionmanager

import android.content.Context
import android.os.Handler
import com.alnolin.flipper.flipperandroid.App
import com.alnolin.flipper.flipperandroid.FlipperLogger
import com.alnolin.flipper.flipperandroid.MainActivity
import com.alnolin.flipper.flipperandroid.clientrpcapi.HubConnectionType
import com.alnolin.flipper.flipperandroid.clientrpcapi.IDeviceFound
import com.alnolin.flipper.flipperandroid.clientrpcapi.PlatformType
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCNotifyHubConnectedParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCNotifyHubDisconnectedParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestHubConnectParams
import com.alnolin.flipper.flipperandroid.connectionmanager.connections.BLEConnection
import com.alnolin.flipper.flipperandroid.connectionmanager.connections.BluetoothConnection
import com.alnolin.flipper.flipperandroid.connectionmanager.connections.SerialConnection
import com.alnolin.flipper.flipperandroid.connectionmanager.connections.common.BaseConnection
import com.alnolin.flipper.flipperandroid.helpers.DeviceHelper
import com.alnolin.flipper.flipperandroid.server.RPCNotification
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap

object ConnectionManager {
    private const val TAG = "ConnectionManager"
    /**
     * Holds only connections that opened successfully, keyed by device id.
     */
    private val connections: ConcurrentMap<String, BaseConnection> = ConcurrentHashMap()
    /**
     * Holds at most one in-flight open per device id; its entry is removed once the open resolves
     * or throws.
     */
    private val pendingConnections: ConcurrentMap<String, PendingConnection> = ConcurrentHashMap()
    private fun createConnection(
        activity: MainActivity,
        params: RPCRequestHubConnectParams,
        address: String
    ): BaseConnection {
        FlipperLogger.d(TAG,
            "Creating ${params.device.type} connection..."
        )
        // Picks the concrete class by transport type; any other type throws before a pending entry
        // is stored.
        return when(params.device.type) {
            HubConnectionType.BluetoothClassic -> BluetoothConnection(activity, params, address)
            HubConnectionType.BluetoothLowenergy -> BLEConnection(activity, params, address)
            HubConnectionType.USB -> SerialConnection(activity, params, address)
            else -> throw IllegalArgumentException("Unknown connection type: ${params.device.type}")
        }
    }

    /**
     * A null connection means the open failed. Every waiting callback gets false, and nothing is
     * stored or announced.
     */
    internal fun handleConnectionOpened(deviceId: String, connection: BaseConnection?) {
        synchronized(connections) {
            val connected = connection != null
            pendingConnections.remove(deviceId)?.resolve(connected)
            if (connection != null) {
                connections[deviceId] = connection
                App.wsServer.notify(RPCNotification.HubConnected(RPCNotifyHubConnectedParams(deviceId)))
            }
        }
    }

    /**
     * Connect to a hub.
     * Concurrent requests for the same device share one pending connection.
     */
    fun connectDevice(
        activity: MainActivity,
        params: RPCRequestHubConnectParams,
        cb: (Boolean) -> Unit,
    ) {
        synchronized(connections) {
            val deviceId = params.device.id
            val openConnection = connections[deviceId]
            // A connection is created only when no pending entry exists. Inside the lock,
            // putIfAbsent keeps any entry already present, and the callback is then attached to
            // whichever entry is kept.
            val pendingConnection = (pendingConnections[deviceId] ?: PendingConnection(
                createConnection(activity, params, ScanManager.getDeviceAddress(deviceId))
            ).let { pendingConnections.putIfAbsent(deviceId, it) ?: it }).addCallback(cb)
            // More than one callback means an earlier request already started this open; resolve
            // will also deliver this caller's result.
            if (pendingConnection.getCallbackCnt() > 1) {
                FlipperLogger.d(TAG, "Piggybacking on pending connection for $deviceId")
                return
            }
            try {
                if (openConnection != null) {
                    FlipperLogger.d(TAG, "Connection already open for $deviceId")
                    // The pending entry created above is resolved right away with true, and
                    // HubConnected is sent again for the existing connection.
                    handleConnectionOpened(deviceId, openConnection)
                } else {
                    pendingConnection.connection.open(
                        activity,
                        { },
                        { connection -> handleConnectionOpened(deviceId, connection) },
                    )
                }
            } catch (e: Exception) {
                // The failed pending entry is dropped so that the next request starts a fresh
                // open, and the exception goes on to the caller.
                pendingConnections.remove(deviceId)
                throw e
            }
        }
    }

    /**
     * HubDisconnected is sent even when no connection was stored for the id.
     */
    fun disconnectDevice(deviceId: String) {
        val connection = connections[deviceId]
        if (connection != null) {
            connection.close()
            removeConnection(deviceId)
        }
        App.wsServer.notify(RPCNotification.HubDisconnected(RPCNotifyHubDisconnectedParams(deviceId)))
    }

    fun removeConnection(deviceId: String) {
        connections.remove(deviceId)
    }

    /**
     * Reports the device descriptors that were passed in when each open connection was requested.
     */
    fun getConnections(): List<IDeviceFound> = connections.values.map { it.params.device }

    fun getConnection(deviceId: String): BaseConnection? = connections[deviceId]

    fun closeAllBluetoothConnections() {
        // filterValues copies the matches into a new map, so disconnectDevice can remove entries
        // from connections while this loop runs.
        with(connections.filterValues { it is BluetoothConnection || it is BLEConnection }) {
            keys.forEach { disconnectDevice(it) }
        }
    }

    fun closeAllConnections() {
        // The key view of a ConcurrentHashMap tolerates removal during iteration, so each
        // disconnectDevice can remove its own entry safely.
        connections.keys.forEach { disconnectDevice(it) }
    }

    fun validateConnections(context: Context) {
        // Calls close on each stored connection whose isOpen reports false.
        connections.filterValues { !it.isOpen() }.values.forEach { it.close() }

        // on ChromeOS, pending Bluetooth connections still not open after 5s are reported as failed bonds
        if (DeviceHelper.getPlatformType(context) == PlatformType.Chrome) {
            // Each pending entry is checked 5000 ms later on the calling thread's Looper. Only
            // BluetoothConnection instances that are still not open get bondFailed, and BLE and
            // serial entries are ignored.
            pendingConnections.values.forEach { bt ->
                Handler().postDelayed({
                    (bt.connection as? BluetoothConnection)?.let { btConn ->
                        if (!btConn.isOpen()) {
                            btConn.bondFailed(context)
                        }
                    }
                }, 5000L)
            }
        }
    }

    private class PendingConnection(val connection: BaseConnection) {
        /**
         * The list is not thread-safe on its own; connectDevice and handleConnectionOpened touch
         * it only while holding the connections lock.
         */
        private val callbacks = mutableListOf<(Boolean) -> Unit>()
        fun getCallbackCnt(): Int {
            return callbacks.size
        }

        fun addCallback(cb: (Boolean) -> Unit): PendingConnection {
            callbacks.add(cb)
            return this
        }

        /**
         * Each callback runs in its own try block, so one that throws is logged and the rest still
         * run.
         */
        fun resolve(success: Boolean) {
            callbacks.forEach {
                try {
                    it(success)
                } catch (e: Exception) {
                    FlipperLogger.d(
                        TAG,
                        "Connection callback failed for ${connection.params.device.id}: $e"
                    )
                }
            }
        }
    }
}
