/*
 * Opens a Bluetooth Low Energy link to one device address and exposes it as a BaseConnection
 * carrying raw byte messages. open resolves the device, removes an existing bond first, then
 * connects; bleCallbacks drives the rest: onConnected requests the MTU or goes straight to service
 * discovery, onMtuChanged starts discovery, and onServicesDiscovered finds the configured service
 * and its two characteristics, turns on notifications for the receive one and hands the connection
 * to the open callback. Notified bytes go to handleIncoming, and sends report their length once
 * onCharacteristicWrite fires.
 */
package com.alnolin.flipper.flipperandroid.connectionmanager.connections

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.alnolin.flipper.flipperandroid.FlipperLogger
import com.alnolin.flipper.flipperandroid.clientrpcapi.BLECharacteristicWriteMethod
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestHubConnectParams
import com.alnolin.flipper.flipperandroid.connectionmanager.connections.common.BaseConnection
import com.alnolin.flipper.flipperandroid.helpers.SentryHelper
import com.trifork.bluetoothle.BLEManager
import com.trifork.bluetoothle.BLEManagerCallbacks
import com.trifork.bluetoothle.Logger
import java.util.UUID

class BLEConnection(
    context: Context,
    connectParams: RPCRequestHubConnectParams,
    address: String
) : BaseConnection(context, connectParams, address) {

    private val TAG = "BLEConnection"

    /**
     * Declared before bleManager because it is passed into BLEManager's constructor; properties
     * initialize in declaration order, so swapping them would pass null.
     */
    private val bleCallbacks = object : BLEManagerCallbacks {
        override fun onBondStateChanged(state: Int, device: BluetoothDevice) {
            FlipperLogger.d(TAG, "onBondStateChanged")
        }

        override fun onConnected(device: BluetoothDevice) {
            FlipperLogger.d(TAG, "onConnected")
            // Recorded here so onDisconnected can tell a link that came up from one that never
            // did.
            bluetoothDevice = device

            // Requested MTU; anything not positive skips the MTU change
            val desiredMtu = (params.bleService?.desiredMTU ?: -1.0).toInt()
            // The value is truncated, so 247.9 requests 247, and anything below 1 becomes 0 or
            // less and skips the request.
            if (desiredMtu > 0) {
                FlipperLogger.d(TAG, "Requesting MTU '${desiredMtu}'")
                bleManager.changeMtu(desiredMtu)
            } else {
                FlipperLogger.d(TAG, "No MTU requested; continuing to discover services")
                bleManager.discoverServices()
            }
        }

        override fun onDisconnected(device: BluetoothDevice, status: Int) {
            // Read before the characteristics are cleared, since isOpen depends on
            // receiveCharacteristic and would read false afterwards.
            val opened = isOpen()
            // Clear related stuffs
            receiveCharacteristic = null
            transmitCharacteristic = null

            // bluetoothDevice is only set in onConnected, so null here means the link never came
            // up and open reports failure. A link lost before service discovery ended fails the
            // open too; after a failed discovery the callback has already received null (and is
            // cleared). Both then run handleOnDisconnected.
            if (bluetoothDevice == null) {
                FlipperLogger.d(TAG, "Failed to open connection")
                callback?.invoke(null)
            } else {
                FlipperLogger.d(TAG, "onDisconnected")
                if (!opened) {
                    callback?.invoke(null)
                }
                bluetoothDevice = null
                handleOnDisconnected()
            }
        }

        override fun onServicesDiscovered(services: List<BluetoothGattService>) {
            FlipperLogger.d(TAG, "onServicesDiscovered")

            try {
                // Without a service config there is nothing to match, so the open fails through
                // the catch below.
                if (params.bleService == null) {
                    throw Exception("Please provide service UUID to filter devices")
                }

                // UUIDs are compared parsed, so serviceUUID matches in any case. A malformed service
                // or characteristic UUID throws from fromString and lands in the catch.
                val service = services.firstOrNull { x -> x.uuid == UUID.fromString(params.bleService.serviceUUID) } ?: throw Exception("Could not find service (${params.bleService.serviceUUID}) in list of services: $services")
                val receiveCharacteristic = service.getCharacteristic(UUID.fromString(params.bleService.receiveCharacteristicUUID)) ?: throw Exception("Could not find receive characteristic(${params.bleService.receiveCharacteristicUUID}) on device")
                val transmitCharacteristic = service.getCharacteristic(UUID.fromString(params.bleService.transmitCharacteristicUUID)) ?: throw Exception("Could not find transmit characteristic(${params.bleService.transmitCharacteristicUUID}) on device")

                this@BLEConnection.receiveCharacteristic = receiveCharacteristic
                this@BLEConnection.transmitCharacteristic = transmitCharacteristic

                transmitCharacteristic.writeType = when (params.bleService.writeMethod) {
                    BLECharacteristicWriteMethod.WithoutResponse -> BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                    BLECharacteristicWriteMethod.WithResponse -> BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                }

                bleManager.setCharacteristicNotification(receiveCharacteristic, true)

                // Notify can be opened
                callback?.invoke(this@BLEConnection)
            } catch (error: Exception) {
                FlipperLogger.e(TAG, "Failed to create connection", error)
                SentryHelper.capture(error, "Failed to create connection")
                callback?.invoke(null)
                // Cleared so the onDisconnected that follows the disconnect below does not hand
                // the caller a second null.
                callback = null
                // Disconnect to reset connection state
                bleManager.disconnect()
            }
        }

        override fun onCharacteristicRead(characteristic: BluetoothGattCharacteristic, data: ByteArray) {
            FlipperLogger.d(TAG, "onCharacteristicRead")
        }

        override fun onCharacteristicChanged(characteristic: BluetoothGattCharacteristic, data: ByteArray) {
            handleIncoming(data)
        }

        override fun onCharacteristicWrite(characteristic: BluetoothGattCharacteristic, status: Int) {
            FlipperLogger.d(TAG, "onCharacteristicWrite")
            // Reports the full length of the last message sent whatever the status, so each
            // message counts as one chunk.
            writeCallback?.invoke(writeMessageSize)
        }

        override fun onDescriptorWrite(descriptor: BluetoothGattDescriptor, status: Int) {
            FlipperLogger.d(TAG, "onDescriptorWrite")
        }

        // Reached only when an MTU was requested; discovery then starts here instead of in
        // onConnected.
        override fun onMtuChanged(mtu: Int) {
            FlipperLogger.d(TAG, "onMtuChanged($mtu)")

            bleManager.discoverServices()
        }

        override fun onReadRemoteRssi(rssi: Int) {
            FlipperLogger.d(TAG, "onReadRemoteRssi")
        }
    }

    private val bleManager: BLEManager = BLEManager(context, bleCallbacks, object : Logger {
        override fun d(tag: String, message: String) {
            FlipperLogger.d(tag, message)
        }

        override fun e(tag: String, message: String) {
            FlipperLogger.e(tag, message, null)
        }
    })
    /**
     * Stays set after a successful open; onDisconnected calls it with null only while the
     * connection is not yet open.
     */
    private var callback: ((BaseConnection?) -> Unit)? = null

    /**
     * Both are set together in onServicesDiscovered and cleared together in onDisconnected;
     * receiveCharacteristic alone decides isOpen.
     */
    private var receiveCharacteristic: BluetoothGattCharacteristic? = null
    private var transmitCharacteristic: BluetoothGattCharacteristic? = null

    /**
     * Only one write is tracked: a second send before the first completes replaces both the
     * callback and the size.
     */
    private var writeCallback: ((chunkLength: Int) -> Unit)? = null
    private var writeMessageSize: Int = 0
    /**
     * Uses the looper of the thread that built the connection, or the main looper when that thread
     * has none; it runs the delayed connect.
     */
    private val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
    private var bluetoothDevice: BluetoothDevice? = null

    override fun isOpen(): Boolean {
        return (receiveCharacteristic != null)
    }

    override fun open(context: Context, options: Any, callback: (BaseConnection?) -> Unit) {
        this.callback = callback

        bleManager.stopScan()
        // If the address does not resolve, the open callback gets null.
        val remoteDevice = bleManager.getRemoteDevice(address) ?: return callback(null)

        FlipperLogger.d(TAG, "remoteDevice found")

        // Only a bonded device takes the unpair path; any other bond state connects at once.
        if (remoteDevice.bondState == BluetoothDevice.BOND_BONDED) {
            FlipperLogger.d(TAG, "Device is paired over BTC; removing pairing...")
            bleManager.removeBond(remoteDevice)

            // Unpairing is async so delay the connect for some seconds
            handler.postDelayed({
                bleManager.connect(remoteDevice)
            }, 4000)
        } else {
            bleManager.connect(remoteDevice)
        }
    }

    /**
     * Only asks for disconnection; the characteristics are cleared and handleOnDisconnected runs
     * later in onDisconnected.
     */
    override fun close() {
        bleManager.disconnect()
    }

    /**
     * Before open finishes or after a disconnect there is no transmit characteristic, so the
     * callback gets 0 at once and nothing is written.
     */
    override fun send(message: ByteArray, callback: (chunkLength: Int) -> Unit) {
        if (transmitCharacteristic != null) {
            writeCallback = callback
            writeMessageSize = message.size
            bleManager.writeCharacteristic(transmitCharacteristic!!, message)
        } else {
            callback(0)
        }
    }
}
