// A small stand-in written for this project for the unserved com.trifork.bluetoothle library,
// doing the work over android.bluetooth.
package com.trifork.bluetoothle

/**
 * Receives BLEManager's log lines.
 */
interface Logger {
    fun d(tag: String, message: String)
    fun e(tag: String, message: String)
}
