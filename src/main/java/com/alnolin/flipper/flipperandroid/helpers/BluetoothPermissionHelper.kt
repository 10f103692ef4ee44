/*
 * Runs the checks needed before Bluetooth use, in a fixed order. An adapter must exist. On API 31
 * and above the scan and connect permissions are then requested. Next the radio must be on, and
 * below API 31 fine location is requested last. Each step suspends until the activity's managers
 * answer, and the first failing step decides the returned status, so later prompts are never
 * shown.
 */
package com.alnolin.flipper.flipperandroid.helpers

import android.bluetooth.BluetoothAdapter
import android.os.Build

import com.alnolin.flipper.flipperandroid.MainActivity

class BluetoothPermissionHelper(val mainActivity: MainActivity) {

    enum class Status {
        Ok,
        NoAdapter,
        RadioOff,
        LocationPermissionNotGranted,
        BluetoothPermissionsNotGranted,
    }

    /**
     * Returns Ok only when every step passes. For example, a denied connect permission on API 31
     * returns BluetoothPermissionsNotGranted before any request to enable the radio is made.
     */
    suspend fun requestBluetoothPermissions(): Status {
        val adapter = BluetoothAdapter.getDefaultAdapter()
            ?: return Status.NoAdapter
        if (!ensureScanAndConnectPermissions()) {
            return Status.BluetoothPermissionsNotGranted
        }
        if (!ensureRadioOn(adapter)) {
            return Status.RadioOff
        }
        if (!ensureLocationPermission()) {
            return Status.LocationPermissionNotGranted
        }
        return Status.Ok
    }

    /**
     * Prompts only when the adapter is off, and the answer to the activity's enable request
     * becomes the result.
     */
    private suspend fun ensureRadioOn(adapter: BluetoothAdapter): Boolean {
        return if (!adapter.isEnabled) {
            mainActivity.activityManager.requestEnableBluetooth()
        } else {
            true
        }
    }

    // Location permission is only requested below Android 12 (API 31).
    private suspend fun ensureLocationPermission(): Boolean {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            mainActivity.permissionManager.ensureLocationPermission()
        } else {
            true
        }

    }

    private suspend fun ensureScanAndConnectPermissions(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mainActivity.permissionManager.ensureBluetoothScanAndConnectPermissions()
        } else {
            true
        }
    }
}
