/*
 * Lists the client's HTTP POST paths; the shared mapper writes each as its value and reads it back
 * through fromValue, so a path not listed here fails the read.
 */
package com.alnolin.flipper.flipperandroid.clientrpcapi

/**
 * HTTP POST requests from the client, each identified by its path value.
 */
enum class ClientAPIV1HTTPPostRequest(val value: String) {
    /**
     * Turns error reporting on or off
     */
    V1SentryEnabled("/v1/sentryEnabled");

    companion object {
        /**
         * Case-sensitive exact match on the wire value. Any other string throws
         * IllegalArgumentException.
         */
        fun fromValue(value: String): ClientAPIV1HTTPPostRequest = when (value) {
            "/v1/sentryEnabled" -> V1SentryEnabled
            else -> throw IllegalArgumentException()
        }
    }
}
