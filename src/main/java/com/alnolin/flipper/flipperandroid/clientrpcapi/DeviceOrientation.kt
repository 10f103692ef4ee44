/*
 * The orientations the client can request, with their wire strings; the shared mapper writes each
 * by value and parses it back through fromValue.
 */
package com.alnolin.flipper.flipperandroid.clientrpcapi

/**
 * Screen orientation the client asks for
 */
enum class DeviceOrientation(val value: String) {
    /**
     * Follows the sensor and the system settings
     */
    DeviceOrientationAny("any"),

    /**
     * Left and right are separate wire values, "landscapeLeft" and "landscapeRight"; fromValue
     * rejects a plain "landscape".
     */
    LandscapeLeft("landscapeLeft"),

    LandscapeRight("landscapeRight"),

    Portrait("portrait");

    companion object {
        /**
         * Case-sensitive exact match on the wire value. Any other string throws
         * IllegalArgumentException.
         */
        fun fromValue(value: String): DeviceOrientation = when (value) {
            "any" -> DeviceOrientationAny
            "landscapeLeft" -> LandscapeLeft
            "landscapeRight" -> LandscapeRight
            "portrait" -> Portrait
            else -> throw IllegalArgumentException()
        }
    }
}
