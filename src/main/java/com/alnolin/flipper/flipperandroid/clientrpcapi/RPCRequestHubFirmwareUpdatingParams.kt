package com.alnolin.flipper.flipperandroid.clientrpcapi

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * How long the firmware update is expected to take, in milliseconds.
 */
data class RPCRequestHubFirmwareUpdatingParams (
    @field:JsonProperty(required = true)
    @get:JsonProperty(required = true)
    val expectedDuration: Double
)
