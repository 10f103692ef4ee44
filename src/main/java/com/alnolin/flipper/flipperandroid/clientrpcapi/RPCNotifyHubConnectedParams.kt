package com.alnolin.flipper.flipperandroid.clientrpcapi

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Connection id of the hub that connected.
 */
data class RPCNotifyHubConnectedParams (
    @field:JsonProperty(required = true)
    @get:JsonProperty(required = true)
    val deviceId: String
)
