/*
 * Connects to a USB serial device named by its numeric device id, which arrives as the address
 * string. open looks the id up in UsbManager's device list and, if access is missing, asks the
 * user through a one-shot permission broadcast. openSerial then wraps the device in a
 * UsbSerialDevice whose read callback feeds handleIncoming. A detach broadcast for the same id
 * closes the connection, and the connecting and isRequestingDeviceAccess flags make a repeated
 * open return early while an attempt or a permission request is under way.
 */
package com.alnolin.flipper.flipperandroid.connectionmanager.connections

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.alnolin.flipper.flipperandroid.FlipperLogger
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestHubConnectParams
import com.alnolin.flipper.flipperandroid.connectionmanager.connections.common.BaseConnection
import com.alnolin.flipper.flipperandroid.connectionmanager.connections.common.usbserial.UsbSerialDevice
import java.io.IOException

/**
 * A connection with device via serial connection
 *
 */
class SerialConnection(context: Context, params: RPCRequestHubConnectParams, address: String) : BaseConnection(context, params, address) {

    /**
     * True only while openSerial runs; the finally block clears it even when opening throws.
     */
    private var connecting: Boolean = false
    private var serial: UsbSerialDevice? = null
    /**
     * Set while a permission request is pending; the permission receiver clears it when the answer
     * arrives.
     */
    private var isRequestingDeviceAccess: Boolean = false

    private val usbManager: UsbManager

    private val detachedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Detach broadcasts come for every USB device; only the one whose deviceId string
            // equals address closes this connection.
            if (intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)?.deviceId?.toString() != address) {
                return
            }
            FlipperLogger.d(TAG, "Serial device detached!")
            close()
        }
    }

    init {
        usbManager = (context.applicationContext.getSystemService(Context.USB_SERVICE)  as UsbManager)
    }

    override fun open(context: Context, options: Any, callback: (BaseConnection?) -> Unit) {
        if (connecting) {
            FlipperLogger.d(TAG, "Already connecting. Ignoring request to open ${params.device.id}")
            return
        }
        val deviceList = usbManager.deviceList.values

        // Ids are compared as strings, so deviceId 1003 matches the address "1003". With no match,
        // open throws instead of calling the callback.
        val matchingDevice = deviceList.firstOrNull() {
            it.deviceId.toString() == address
        } ?: throw Exception("Could not find USB device with id" + address)


        if (usbManager.hasPermission(matchingDevice)) {
            openSerial(matchingDevice, callback)
        } else {
            // get permission
            if (!isRequestingDeviceAccess) {
                requestPermission(matchingDevice, callback)
            } else {
                FlipperLogger.d(TAG, "Already requesting device access")
            }
        }
    }

    /**
     * The receiver is registered before the request is made. Because the result broadcast comes
     * whether the user grants or denies access, hasPermission is checked again inside it, and a
     * denial gives the callback null.
     */
    private fun requestPermission(usbDevice: UsbDevice, callback: (BaseConnection?) -> Unit) {
        isRequestingDeviceAccess = true
        val usbReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                if (intent.action != ACTION_USB_PERMISSION) {
                    // this should never happen, so log and ignore
                    FlipperLogger.w(TAG, "Received unexpected intent action: " + intent.action)
                    return
                }
                // The receiver removes itself after the first result, so it handles a single
                // answer.
                this@SerialConnection.context.unregisterReceiver(this)
                isRequestingDeviceAccess = false
                if (usbManager.hasPermission(usbDevice)) {
                    openSerial(usbDevice, callback)
                } else {
                    callback(null)
                }
            }
        }
        this.context.registerReceiver(usbReceiver, IntentFilter(ACTION_USB_PERMISSION))
        // The PendingIntent and the receiver share ACTION_USB_PERMISSION, which is how the result
        // finds its way back here.
        val permissionIntent = PendingIntent.getBroadcast(this.context, 0, Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE)
        usbManager.requestPermission(usbDevice, permissionIntent)
    }

    /**
     * If creating or opening the device throws, the exception leaves this method and the callback
     * is not called. serial is set only after reading has started.
     */
    private fun openSerial(usbDevice: UsbDevice, callback: (BaseConnection?) -> Unit) {
        connecting = true

        try {
            val device = UsbSerialDevice.createUsbSerialDevice(usbDevice, usbManager.openDevice(usbDevice))
            device.open()
            // A detach broadcast of this device calls close, which unregisters this receiver.
            context.registerReceiver(detachedReceiver, IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED))
            device.read {
                handleIncoming(it)
            }
            serial = device
            callback(this)
        } finally {
            connecting = false
        }
    }

    /**
     * Needs a device that was stored by openSerial and still reports itself open.
     */
    override fun isOpen(): Boolean {
        return if (serial != null && serial!!.isOpen) {
            true
        } else
            false
    }

    /**
     * Runs when called directly and also from the detach receiver; afterwards send reports 0 and
     * isOpen is false.
     */
    override fun close() {
        context.unregisterReceiver(detachedReceiver)
        serial?.close()
        serial = null
        handleOnDisconnected()
    }

    /**
     * A missing device is turned into IOException so it takes the same path as a failed write: the
     * callback gets 0, and otherwise message.size.
     */
    override fun send(message: ByteArray, callback: (Int) -> Unit) {
        try {
            (serial ?: throw IOException("Serial device is not open")).write(message)
            callback(message.size)
        } catch (e: IOException) {
            FlipperLogger.e(TAG, "Error occurred while sending data", e)
            callback(0)
        }

    }

    private companion object {
        const val ACTION_USB_PERMISSION = "com.alnolin.education.spikenext.USB_PERMISSION"
        const val TAG = "SerialConnection"
    }
}
