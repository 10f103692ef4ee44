package com.alnolin.flipper.flipperandroid.clientrpcapi

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The connection type whose scan stops.
 */
data class RPCRequestHubStopScanParams (
    @field:JsonProperty(required = true)
    @get:JsonProperty(required = true)
    val type: HubConnectionType
)
