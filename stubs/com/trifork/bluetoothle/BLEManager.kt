// A small stand-in written for this project for the unserved com.trifork.bluetoothle library,
// doing the work over android.bluetooth.
package com.trifork.bluetoothle

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import java.util.UUID

/**
 * BLE scanning and one GATT connection at a time. GATT operations (MTU change, service discovery,
 * descriptor and characteristic writes) are queued and started one after another, each when the
 * previous one has reported back, as Android runs only one at a time. An operation that can't be
 * started is reported at once through its callback (see BLEManagerCallbacks).
 *
 * The context-only constructor is for scanning; connection events need the callbacks.
 */
class BLEManager(
    private val context: Context,
    private val callbacks: BLEManagerCallbacks?,
    logger: Logger?
) {
    constructor(context: Context) : this(context, null, null)

    private val log: Logger = logger ?: object : Logger {
        override fun d(tag: String, message: String) {
            Log.d(tag, message)
        }

        override fun e(tag: String, message: String) {
            Log.e(tag, message)
        }
    }

    private val appContext: Context = context.applicationContext ?: context

    private val adapter: BluetoothAdapter?
        get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    private var scanListener: BLEManagerScanCallbacks? = null
    @Volatile
    private var scanning = false

    @Volatile
    private var gatt: BluetoothGatt? = null
    /** Address whose bond changes are reported. */
    @Volatile
    private var bondAddress: String? = null
    private var bondReceiverRegistered = false

    private class GattOperation(val name: String, val start: (BluetoothGatt) -> Boolean, val notStarted: () -> Unit)

    /** Guards itself and operationInFlight. */
    private val operations = ArrayDeque<GattOperation>()
    private var operationInFlight: String? = null

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            scanListener?.onScanResult(result)
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            results.forEach { scanListener?.onScanResult(it) }
        }

        override fun onScanFailed(errorCode: Int) {
            scanning = false
            scanListener?.onScanFailed(errorCode)
        }
    }

    private val bondReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
            if (intent.action != BluetoothDevice.ACTION_BOND_STATE_CHANGED || device.address != bondAddress) {
                return
            }
            callbacks?.onBondStateChanged(intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR), device)
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            log.d(TAG, "Connection state $newState, status $status")
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                gatt = g
                callbacks?.onConnected(g.device)
            } else if (newState == BluetoothProfile.STATE_CONNECTED || newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A connection that came up with an error status is dropped as well.
                releaseGatt(g)
                callbacks?.onDisconnected(g.device, status)
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                log.e(TAG, "Service discovery failed with status $status")
            }
            callbacks?.onServicesDiscovered(g.services)
            completeOperation(DISCOVER)
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            callbacks?.onCharacteristicChanged(characteristic, value)
        }

        /** Called instead of the three-argument form before API 33. */
        @Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            callbacks?.onCharacteristicChanged(characteristic, characteristic.value ?: ByteArray(0))
        }

        override fun onCharacteristicRead(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                callbacks?.onCharacteristicRead(characteristic, value)
            } else {
                log.e(TAG, "Characteristic read failed with status $status")
            }
        }

        /** Called instead of the four-argument form before API 33. */
        @Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
        override fun onCharacteristicRead(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            onCharacteristicRead(g, characteristic, characteristic.value ?: ByteArray(0), status)
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            callbacks?.onCharacteristicWrite(characteristic, status)
            completeOperation(WRITE_CHARACTERISTIC)
        }

        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            callbacks?.onDescriptorWrite(descriptor, status)
            completeOperation(WRITE_DESCRIPTOR)
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                log.e(TAG, "MTU change failed with status $status")
            }
            callbacks?.onMtuChanged(mtu)
            completeOperation(CHANGE_MTU)
        }

        override fun onReadRemoteRssi(g: BluetoothGatt, rssi: Int, status: Int) {
            callbacks?.onReadRemoteRssi(rssi)
        }
    }

    fun setScanListener(listener: BLEManagerScanCallbacks) {
        scanListener = listener
    }

    /**
     * Starts a low-latency scan with the given filters (an empty list: every device), stopping
     * the running one first. With no adapter, Bluetooth off or no permission, onScanFailed gets
     * SCAN_FAILED_INTERNAL_ERROR.
     */
    fun startScan(filters: List<ScanFilter>) {
        stopScan()
        val scanner = adapter?.bluetoothLeScanner
        if (scanner == null) {
            log.e(TAG, "No BLE scanner; is Bluetooth on?")
            scanListener?.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR)
            return
        }
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        try {
            scanning = true
            // No filters go as null: Robolectric's scanner matches nothing against an empty list.
            scanner.startScan(filters.ifEmpty { null }, settings, scanCallback)
        } catch (e: Exception) {
            scanning = false
            log.e(TAG, "Could not start scan: $e")
            scanListener?.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR)
        }
    }

    /**
     * Does nothing unless this manager started a scan.
     */
    fun stopScan() {
        if (!scanning) {
            return
        }
        scanning = false
        try {
            adapter?.bluetoothLeScanner?.stopScan(scanCallback)
        } catch (e: Exception) {
            log.e(TAG, "Could not stop scan: $e")
        }
    }

    /**
     * Null when there is no adapter or the address is not a valid Bluetooth address.
     */
    fun getRemoteDevice(address: String): BluetoothDevice? {
        return try {
            adapter?.getRemoteDevice(address)
        } catch (e: IllegalArgumentException) {
            log.e(TAG, "Invalid address $address")
            null
        }
    }

    /**
     * Calls the hidden BluetoothDevice.removeBond() by reflection; a failure is only logged.
     * Bond changes of this device are reported from here on.
     */
    fun removeBond(device: BluetoothDevice) {
        watchBondState(device)
        try {
            device.javaClass.getMethod("removeBond").invoke(device)
        } catch (e: Exception) {
            log.e(TAG, "Could not remove bond: $e")
        }
    }

    /**
     * Opens a direct LE connection; onConnected or onDisconnected follows. A connection already
     * held is closed first, without an onDisconnected.
     */
    fun connect(device: BluetoothDevice) {
        gatt?.let { releaseGatt(it) }
        watchBondState(device)
        val newGatt = try {
            device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        } catch (e: SecurityException) {
            log.e(TAG, "Not permitted to connect: $e")
            null
        }
        if (newGatt == null) {
            unwatchBondState()
            callbacks?.onDisconnected(device, BluetoothGatt.GATT_FAILURE)
            return
        }
        gatt = newGatt
    }

    /**
     * onDisconnected follows once the link is down.
     */
    fun disconnect() {
        gatt?.disconnect()
    }

    /**
     * onMtuChanged follows; when the request can't be sent it gets the default MTU 23.
     */
    fun changeMtu(mtu: Int) {
        enqueue(GattOperation(CHANGE_MTU, { it.requestMtu(mtu) }, { callbacks?.onMtuChanged(DEFAULT_MTU) }))
    }

    fun discoverServices() {
        enqueue(GattOperation(DISCOVER, { it.discoverServices() }, {
            callbacks?.onServicesDiscovered(gatt?.services ?: emptyList())
        }))
    }

    /**
     * Turns local notification delivery on or off and, when the characteristic has a Client
     * Characteristic Configuration descriptor (0x2902), writes it: indications for a
     * characteristic that only indicates, notifications otherwise.
     */
    @Suppress("DEPRECATION")
    fun setCharacteristicNotification(characteristic: BluetoothGattCharacteristic, enable: Boolean) {
        val g = gatt ?: return
        try {
            if (!g.setCharacteristicNotification(characteristic, enable)) {
                log.e(TAG, "Could not set notification for ${characteristic.uuid}")
            }
        } catch (e: SecurityException) {
            log.e(TAG, "Not permitted to set notification: $e")
        }
        val descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG) ?: return
        val onlyIndicates = (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0 &&
            (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
        val value = when {
            !enable -> BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
            onlyIndicates -> BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            else -> BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        }
        enqueue(GattOperation(WRITE_DESCRIPTOR, {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.writeDescriptor(descriptor, value) == BluetoothStatusCodes.SUCCESS
            } else {
                descriptor.value = value
                it.writeDescriptor(descriptor)
            }
        }, { callbacks?.onDescriptorWrite(descriptor, BluetoothGatt.GATT_FAILURE) }))
    }

    /**
     * Writes with the characteristic's writeType as it is when the write starts.
     */
    @Suppress("DEPRECATION")
    fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, data: ByteArray) {
        enqueue(GattOperation(WRITE_CHARACTERISTIC, {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.writeCharacteristic(characteristic, data, characteristic.writeType) == BluetoothStatusCodes.SUCCESS
            } else {
                characteristic.value = data
                it.writeCharacteristic(characteristic)
            }
        }, { callbacks?.onCharacteristicWrite(characteristic, BluetoothGatt.GATT_FAILURE) }))
    }

    private fun enqueue(operation: GattOperation) {
        synchronized(operations) {
            operations.addLast(operation)
        }
        runNextOperation()
    }

    /**
     * Ends the operation in flight when it is of the named kind, so an event the device sent on
     * its own (e.g. an MTU change) does not end a different one.
     */
    private fun completeOperation(name: String) {
        synchronized(operations) {
            if (operationInFlight != name) {
                return
            }
            operationInFlight = null
        }
        runNextOperation()
    }

    /**
     * Callbacks are called outside the lock: they may queue more, and under Robolectric an
     * operation reports back before start returns.
     */
    private fun runNextOperation() {
        while (true) {
            val operation: GattOperation
            synchronized(operations) {
                if (operationInFlight != null || operations.isEmpty()) {
                    return
                }
                operation = operations.removeFirst()
                operationInFlight = operation.name
            }
            val g = gatt
            val started = g != null && try {
                operation.start(g)
            } catch (e: Exception) {
                log.e(TAG, "${operation.name} failed: $e")
                false
            }
            if (started) {
                return
            }
            synchronized(operations) {
                operationInFlight = null
            }
            log.e(TAG, "Could not start ${operation.name}")
            operation.notStarted()
        }
    }

    /**
     * Closes the GATT and drops the queued operations; the bond receiver goes when the current
     * connection is the one released.
     */
    private fun releaseGatt(g: BluetoothGatt) {
        synchronized(operations) {
            operations.clear()
            operationInFlight = null
        }
        try {
            g.close()
        } catch (e: SecurityException) {
            log.e(TAG, "Not permitted to close: $e")
        }
        if (gatt === g) {
            gatt = null
            unwatchBondState()
        }
    }

    private fun watchBondState(device: BluetoothDevice) {
        bondAddress = device.address
        synchronized(bondReceiver) {
            if (!bondReceiverRegistered) {
                appContext.registerReceiver(bondReceiver, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
                bondReceiverRegistered = true
            }
        }
    }

    private fun unwatchBondState() {
        bondAddress = null
        synchronized(bondReceiver) {
            if (bondReceiverRegistered) {
                bondReceiverRegistered = false
                try {
                    appContext.unregisterReceiver(bondReceiver)
                } catch (e: IllegalArgumentException) {
                    log.e(TAG, "Bond receiver was not registered")
                }
            }
        }
    }

    private companion object {
        const val TAG = "BLEManager"
        const val DEFAULT_MTU = 23
        const val CHANGE_MTU = "changeMtu"
        const val DISCOVER = "discoverServices"
        const val WRITE_DESCRIPTOR = "writeDescriptor"
        const val WRITE_CHARACTERISTIC = "writeCharacteristic"
        val CLIENT_CHARACTERISTIC_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
