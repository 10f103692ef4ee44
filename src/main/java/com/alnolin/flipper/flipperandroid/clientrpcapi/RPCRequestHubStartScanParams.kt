/*
 * Holds the parameters for starting a hub scan, made of a connection type and an optional BLE
 * service, and converts them to and from JSON through the shared mapper.
 */
package com.alnolin.flipper.flipperandroid.clientrpcapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.core.type.TypeReference

data class RPCRequestHubStartScanParams (
    val bleService: IBLEService? = null,

    @field:JsonProperty(required = true)
    @get:JsonProperty(required = true)
    val type: HubConnectionType
) {
    fun toJson(): String = mapper.writeValueAsString(this)

    companion object {
        fun fromJson(json: String): RPCRequestHubStartScanParams =
            mapper.readValue(json, object : TypeReference<RPCRequestHubStartScanParams>() {})
    }
}
