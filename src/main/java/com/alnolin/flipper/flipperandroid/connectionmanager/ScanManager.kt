/*
 * Keeps one scanner per hub connection type, created on first start, and forwards each device a
 * scanner reports to the websocket server as a HubDeviceFound notification. Starts and stops go
 * through the scanners map under its own lock. Device ids sent out carry the connection type value
 * and a separator as a prefix, and getDeviceAddress strips that prefix again.
 */
package com.alnolin.flipper.flipperandroid.connectionmanager

import com.alnolin.flipper.flipperandroid.App
import com.alnolin.flipper.flipperandroid.FlipperLogger
import com.alnolin.flipper.flipperandroid.MainActivity
import com.alnolin.flipper.flipperandroid.clientrpcapi.HubConnectionType
import com.alnolin.flipper.flipperandroid.clientrpcapi.IDeviceFound
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCNotifyHubDeviceFoundParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCNotifyHubScanningStoppedParams
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestHubStartScanParams
import com.alnolin.flipper.flipperandroid.connectionmanager.scanners.BLEScanner
import com.alnolin.flipper.flipperandroid.connectionmanager.scanners.BluetoothScanner
import com.alnolin.flipper.flipperandroid.connectionmanager.scanners.SerialScanner
import com.alnolin.flipper.flipperandroid.connectionmanager.scanners.common.BaseScanner
import com.alnolin.flipper.flipperandroid.server.RPCNotification

object ScanManager {
    private val TAG = "ScanManager"

    // Key: Hub Type
    private val scanners: MutableMap<HubConnectionType, BaseScanner?> = mutableMapOf()
    private const val AddressSeparator = "|"

    /**
     * Each scanner is given emit as its found-device callback, so all results go through the same
     * id-prefixing step; any other type yields null and its scan does nothing.
     */
    private fun createScanner(connectionType: HubConnectionType, mainActivity: MainActivity): BaseScanner? {
        FlipperLogger.d(TAG, "Creating scanner instance for hub type ${connectionType}")
        return when(connectionType) {
            HubConnectionType.BluetoothClassic -> BluetoothScanner(mainActivity) { device -> emit(device) }
            HubConnectionType.BluetoothLowenergy -> BLEScanner(mainActivity) { device -> emit(device) }
            HubConnectionType.USB -> SerialScanner(mainActivity) { device -> emit(device) }
            else -> {
                null
            }
        }
    }

    fun startScanning(mainActivity: MainActivity, params: RPCRequestHubStartScanParams) {
        synchronized(scanners) {
            var scanner = scanners[params.type]
            if (scanner == null) {
                scanner = createScanner(params.type, mainActivity)
                scanners[params.type] = scanner
            }

            FlipperLogger.d(TAG, "Start scanning for hub type ${params.type}")
            scanner?.scan(params)
        }
    }

    /**
     * The notification is sent outside the lock, and also when no scanner exists for the type.
     */
    fun stopScanning(type: HubConnectionType) {
        synchronized(scanners) {
            FlipperLogger.d(TAG, "Stop scanning for hub type ${type}")
            val scanner = scanners[type]
            scanner?.stop()
        }

        App.wsServer.notify(RPCNotification.HubScanningStopped(
            params = RPCNotifyHubScanningStoppedParams(
                type = type
            )
        ))
    }

    /**
     * Only Bluetooth types whose scanner was already created are stopped and notified; calling
     * stopScanning while holding the lock works because JVM monitors are reentrant.
     */
    fun stopBluetoothScanning() {
        synchronized(scanners) {
            for (connectionType in listOf(HubConnectionType.BluetoothClassic, HubConnectionType.BluetoothLowenergy)) {
                if (scanners[connectionType] != null) {
                    stopScanning(connectionType)
                }
            }
        }
    }

    /**
     * Reverses the prefix from emit: 'X|AA:BB' becomes 'AA:BB'; only the first separator splits,
     * and an id without one comes back unchanged.
     */
    fun getDeviceAddress(deviceId: String): String {
        return deviceId.substringAfter(AddressSeparator)
    }

    internal fun emit(iDeviceFound: IDeviceFound) {
        // For a device id 'AA:BB' this yields the type value, '|' and 'AA:BB'; every other field
        // is copied unchanged around the new id.
        val id = listOf(iDeviceFound.type.value, iDeviceFound.id).joinToString(AddressSeparator)
        App.wsServer.notify(
            RPCNotification.HubDeviceFound(RPCNotifyHubDeviceFoundParams(
                device = IDeviceFound(
                    ble = iDeviceFound.ble,
                    btc = iDeviceFound.btc,
                    id = id,
                    name = iDeviceFound.name,
                    serial = iDeviceFound.serial,
                    type = iDeviceFound.type
                )
            ))
        )
    }
}
