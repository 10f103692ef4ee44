// A small stand-in written for this project for the unserved com.trifork.bluetoothle library,
// doing the work over android.bluetooth.
package com.trifork.bluetoothle

import android.bluetooth.le.ScanResult

/**
 * Scan events of BLEManager, called on the thread the platform delivers them on.
 */
interface BLEManagerScanCallbacks {
    /**
     * Called for every advertisement seen, so one device is reported many times.
     */
    fun onScanResult(sr: ScanResult)

    /**
     * errorCode is one of ScanCallback's SCAN_FAILED_ codes.
     */
    fun onScanFailed(errorCode: Int)
}
