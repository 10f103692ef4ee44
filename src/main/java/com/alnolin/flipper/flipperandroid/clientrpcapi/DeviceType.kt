/*
 * The host form factor on the wire, read and written by value through the shared mapper; any
 * string other than "phone" or "tablet", even "Phone", fails the read.
 */
package com.alnolin.flipper.flipperandroid.clientrpcapi

/**
 * Form factor of the host device
 */
enum class DeviceType(val value: String) {
    Phone("phone"),

    Tablet("tablet");

    companion object {
        /**
         * Case-sensitive exact match on the wire value. Any other string throws
         * IllegalArgumentException.
         */
        fun fromValue(value: String): DeviceType = when (value) {
            "phone" -> Phone
            "tablet" -> Tablet
            else -> throw IllegalArgumentException()
        }
    }
}
