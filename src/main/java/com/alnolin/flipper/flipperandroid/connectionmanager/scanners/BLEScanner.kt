/*
 * Scans for Bluetooth LE devices and hands each advertisement to cb as an IDeviceFound. The
 * listener registered in init turns results into IDeviceFound values and handles scan failures.
 * scan() replaces any earlier coroutine scope with a new IO scope that runs startScan. startScan
 * asks for Bluetooth permissions, then for location services, then builds an optional service UUID
 * filter and starts BLEManager. stop() cancels that scope and stops the manager. The scanning flag
 * is shared by scan, stop, startScan and the failure callback.
 */
package com.alnolin.flipper.flipperandroid.connectionmanager.scanners

import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.content.Context
import android.location.LocationManager
import android.os.ParcelUuid
import android.util.Base64

import androidx.core.location.LocationManagerCompat

import com.alnolin.flipper.flipperandroid.FlipperLogger
import com.alnolin.flipper.flipperandroid.MainActivity
import com.alnolin.flipper.flipperandroid.clientrpcapi.Ble
import com.alnolin.flipper.flipperandroid.clientrpcapi.HubConnectionType
import com.alnolin.flipper.flipperandroid.clientrpcapi.IBLEService
import com.alnolin.flipper.flipperandroid.clientrpcapi.IDeviceFound
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestHubStartScanParams
import com.alnolin.flipper.flipperandroid.connectionmanager.scanners.common.BaseScanner
import com.alnolin.flipper.flipperandroid.helpers.BluetoothPermissionHelper
import com.trifork.bluetoothle.BLEManager
import com.trifork.bluetoothle.BLEManagerScanCallbacks

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel

class BLEScanner(private val mainActivity: MainActivity, private val cb: (IDeviceFound) -> Unit) :
    BaseScanner {
    private val TAG = "BLEScanner"
    private val bleManager = BLEManager(mainActivity)
    private var scanning = false

    private var scannerScope: CoroutineScope? = null

    init {
        bleManager.setScanListener(object : BLEManagerScanCallbacks {
            // A failure is logged, and the flag cleared, only while scanning is true, so a failure
            // reported after stop() is ignored.
            override fun onScanFailed(errorCode: Int) {
                if (scanning) {
                    FlipperLogger.e(TAG, "Scanning failed with errorCode $errorCode")
                    scanning = false
                }
            }

            override fun onScanResult(sr: ScanResult) {
                // Keys are the manufacturer company IDs as decimal strings, so 0x004C becomes
                // "76". Values are the Base64 payloads. The map stays empty when the result has no
                // scan record.
                val manufacturerData: MutableMap<String, String> = mutableMapOf<String, String>()
                sr.scanRecord?.let {
                    val mData = it.manufacturerSpecificData
                    repeat(mData.size()) { index ->
                        manufacturerData[mData.keyAt(index).toString()] =
                            Base64.encodeToString(mData.valueAt(index), Base64.DEFAULT)
                    }
                }
                // Uses the device MAC address as the id and "" when the device reports no name.
                // RSSI is converted from Int to Double.
                cb(
                    IDeviceFound(
                        id = sr.device.address,
                        type = HubConnectionType.BluetoothLowenergy,
                        name = sr.device.name ?: "",
                        ble = Ble(
                            manufacturerData = manufacturerData,
                            rssi = sr.rssi.toDouble()
                        )
                    )
                )
            }
        })
    }

    override fun stop() {
        scanning = false
        scannerScope?.cancel()
        scannerScope = null

        bleManager.stopScan()
    }

    /**
     * Any earlier scope is cancelled before the new one is created, so an unfinished startScan
     * from a previous call is cancelled at its next suspension point.
     */
    override fun scan(params: RPCRequestHubStartScanParams) {
        scanning = true
        scannerScope?.cancel()
        scannerScope = CoroutineScope(Dispatchers.IO)

        scannerScope?.async {
            startScan(params.bleService)
        }
    }

    /**
     * Returns true at once if location is already on; otherwise the result is whatever the
     * activity's location-enable request returns.
     */
    private suspend fun enableLocationServices(): Boolean {
        val locationManager = mainActivity.getSystemService(Context.LOCATION_SERVICE)
                as LocationManager
        if (LocationManagerCompat.isLocationEnabled(locationManager)) {
            return true
        }
        return mainActivity.activityManager.requestEnableLocationServices()
    }

    /**
     * Steps run in order: permissions, then location, then filters, then the scan. Any failed step
     * returns before bleManager.startScan is reached.
     */
    private suspend fun startScan(bleService: IBLEService?) {
        val bluetoothPermissionHelper = BluetoothPermissionHelper(mainActivity)
        val permissionStatus = bluetoothPermissionHelper.requestBluetoothPermissions()
        if (permissionStatus !== BluetoothPermissionHelper.Status.Ok) {
            FlipperLogger.d(TAG, "Bluetooth permissions not granted: ${permissionStatus.name}")
            return
        }

        if (!enableLocationServices()) {
            FlipperLogger.d(TAG, "Failed to enable location services")
            return
        }

        FlipperLogger.d(TAG, "Started ble scanning")

        // This list stays empty when no service UUID was given, and it is passed to BLEManager
        // empty in that case.
        val scanFilters = mutableListOf<ScanFilter>()
        bleService?.serviceUUID?.let {
            // A malformed UUID string ends the scan request here.
            val serviceUuid = try {
                ParcelUuid.fromString(it)
            } catch (e: IllegalArgumentException) {
                FlipperLogger.e(TAG, "Invalid service UUID '$it'", e)
                scanning = false
                return
            }
            // The filter limits results to advertisements carrying this service UUID.
            val scanFilter = ScanFilter.Builder().setServiceUuid(serviceUuid).build()
            scanFilters.add(scanFilter)
        }
        bleManager.startScan(scanFilters)
    }
}
