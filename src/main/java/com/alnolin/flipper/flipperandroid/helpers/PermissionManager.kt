/*
 * Turns Android's callback-based runtime permission requests into suspend functions. Each request
 * gets a fresh request code from a counter, and the callback that resumes the waiting coroutine is
 * stored under that code. The activity must forward its permission results to
 * handlePermissionsResult, which removes and invokes the matching callback. The public ensure
 * functions only choose which permission set to check.
 */
package com.alnolin.flipper.flipperandroid.helpers

import android.Manifest
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.pm.PackageManager.PERMISSION_GRANTED

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.alnolin.flipper.flipperandroid.MainActivity

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

class PermissionManager(
    private val mainActivity: MainActivity
) {
    private val incrementalRequestCode = AtomicInteger(1000)
    private val requestCallbacks = ConcurrentHashMap<Int, (Boolean) -> Unit>()

    fun handlePermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // An empty result array, which Android delivers when a request is interrupted, counts as
        // denied. A single denied permission among several also fails the whole request.
        val success = grantResults.isNotEmpty() && grantResults.all { it == PERMISSION_GRANTED }
        // Removing the entry makes each callback fire at most once. An unknown code finds nothing
        // and is ignored.
        requestCallbacks.remove(requestCode)?.invoke(success)
    }

    private fun requestPermissions(permissions: Array<String>, callback: (Boolean) -> Unit) {
        // The first code issued is 1001. The atomic counter and concurrent map let requests start
        // from several coroutines.
        val requestCode = incrementalRequestCode.incrementAndGet()
        requestCallbacks[requestCode] = callback
        ActivityCompat.requestPermissions(mainActivity, permissions, requestCode)
    }

    private fun hasPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(mainActivity, permission) == PERMISSION_GRANTED
    }

    /**
     * Resumes at once when every permission is already held. Otherwise it suspends until the
     * matching result reaches handlePermissionsResult, and if that never happens the caller stays
     * suspended.
     */
    private suspend fun checkOrRequestPermissions(permissions: Array<String>): Boolean {
        return suspendCancellableCoroutine<Boolean> { cont ->
            val hasAllPermissions = permissions.all { hasPermission(it) }

            if (hasAllPermissions) {
                cont.resume(true)
            } else {
                requestPermissions(permissions) { result ->
                    cont.resume(result)
                }
            }
        }
    }

    suspend fun ensureLocationPermission(): Boolean =
        checkOrRequestPermissions(arrayOf(ACCESS_FINE_LOCATION))

    suspend fun ensureBluetoothScanAndConnectPermissions(): Boolean =
        checkOrRequestPermissions(
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
            )
        )

    suspend fun ensureAudioPermission(): Boolean =
        checkOrRequestPermissions(
            arrayOf(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS,
            )
        )

    suspend fun ensureExternalStoragePermission(): Boolean =
        checkOrRequestPermissions(
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
            )
        )


}
