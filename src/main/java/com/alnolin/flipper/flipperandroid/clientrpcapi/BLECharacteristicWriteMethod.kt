/*
 * Maps the two BLE characteristic write methods to and from their string values, with fromValue
 * reversing value.
 */
package com.alnolin.flipper.flipperandroid.clientrpcapi

/**
 * How to write to a BLE characteristic
 */
enum class BLECharacteristicWriteMethod(val value: String) {
    WithResponse("with_response"),

    WithoutResponse("without_response");

    companion object {
        /**
         * Matching is exact and case-sensitive, and any other string throws
         * IllegalArgumentException.
         */
        fun fromValue(value: String): BLECharacteristicWriteMethod = when (value) {
            "with_response" -> WithResponse
            "without_response" -> WithoutResponse
            else -> throw IllegalArgumentException()
        }
    }
}
