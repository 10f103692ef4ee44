package com.alnolin.flipper.flipperandroid.clientrpcapi

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Connection id of the hub to disconnect.
 */
data class RPCRequestHubDisconnectParams (
    @field:JsonProperty(required = true)
    @get:JsonProperty(required = true)
    val id: String
)
