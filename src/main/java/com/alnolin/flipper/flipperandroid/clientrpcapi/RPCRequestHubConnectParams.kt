/*
 * Holds a hub connect request, made of the device to connect to and an optional BLE service, and
 * converts it to and from JSON with the shared mapper.
 */
package com.alnolin.flipper.flipperandroid.clientrpcapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.core.type.TypeReference

data class RPCRequestHubConnectParams (
    val bleService: IBLEService? = null,

    @field:JsonProperty(required = true)
    @get:JsonProperty(required = true)
    val device: IDeviceFound
) {
    fun toJson(): String = mapper.writeValueAsString(this)

    companion object {
        fun fromJson(json: String): RPCRequestHubConnectParams =
            mapper.readValue(json, object : TypeReference<RPCRequestHubConnectParams>() {})
    }
}
