/*
 * The transport of a hub connection, carried in found-device, scan-stopped and stop-scan params;
 * the shared mapper writes the hyphenated value and fromValue maps it back, so "bluetooth_classic"
 * or an enum name such as "USB" throws.
 */
package com.alnolin.flipper.flipperandroid.clientrpcapi

/**
 * How a hub is connected to the host
 */
enum class HubConnectionType(val value: String) {
    /**
     * Bluetooth classic over an RFCOMM socket
     */
    BluetoothClassic("bluetooth-classic"),

    /**
     * Bluetooth Low Energy over GATT
     */
    BluetoothLowenergy("bluetooth-lowenergy"),

    /**
     * USB CDC serial
     */
    USB("usb");

    companion object {
        /**
         * Case-sensitive exact match on the wire value. Any other string throws
         * IllegalArgumentException.
         */
        fun fromValue(value: String): HubConnectionType = when (value) {
            "bluetooth-classic" -> BluetoothClassic
            "bluetooth-lowenergy" -> BluetoothLowenergy
            "usb" -> USB
            else -> throw IllegalArgumentException()
        }
    }
}
