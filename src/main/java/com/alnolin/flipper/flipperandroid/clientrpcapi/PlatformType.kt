/*
 * The host platform as sent to the client; the shared mapper writes "android" or "chrome" and
 * reads them back through fromValue, where any other text, including "Android", throws.
 */
package com.alnolin.flipper.flipperandroid.clientrpcapi

/**
 * Platform the host runs on
 */
enum class PlatformType(val value: String) {
    Android("android"),

    /**
     * Android apps running on ChromeOS
     */
    Chrome("chrome");

    companion object {
        /**
         * Case-sensitive exact match on the wire value. Any other string throws
         * IllegalArgumentException.
         */
        fun fromValue(value: String): PlatformType = when (value) {
            "android" -> Android
            "chrome" -> Chrome
            else -> throw IllegalArgumentException()
        }
    }
}
