// A small stand-in written for this project for the unserved com.trifork.bluetoothle library,
// doing the work over android.bluetooth.
package com.trifork.bluetoothle

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService

/**
 * Connection events of BLEManager, called on the thread the platform delivers them on.
 */
interface BLEManagerCallbacks {
    /**
     * state is one of BluetoothDevice's BOND_ values. Only changes of the device being connected
     * or unbonded are reported.
     */
    fun onBondStateChanged(state: Int, device: BluetoothDevice)

    fun onConnected(device: BluetoothDevice)

    /**
     * Also called when a connection could not be made at all; status is the GATT status of the
     * change, e.g. BluetoothGatt.GATT_FAILURE.
     */
    fun onDisconnected(device: BluetoothDevice, status: Int)

    /**
     * Called after discoverServices, also when discovery failed (then with what the GATT holds,
     * possibly nothing).
     */
    fun onServicesDiscovered(services: List<BluetoothGattService>)

    /**
     * Called only for successful reads.
     */
    fun onCharacteristicRead(characteristic: BluetoothGattCharacteristic, data: ByteArray)

    /**
     * A notification or indication from the device.
     */
    fun onCharacteristicChanged(characteristic: BluetoothGattCharacteristic, data: ByteArray)

    /**
     * Called once per writeCharacteristic, with BluetoothGatt.GATT_FAILURE when the write could not
     * be started.
     */
    fun onCharacteristicWrite(characteristic: BluetoothGattCharacteristic, status: Int)

    fun onDescriptorWrite(descriptor: BluetoothGattDescriptor, status: Int)

    fun onMtuChanged(mtu: Int)

    fun onReadRemoteRssi(rssi: Int)
}
