package com.alnolin.flipper.flipperandroid.clientrpcapi

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The connection type whose scan stopped.
 */
data class RPCNotifyHubScanningStoppedParams (
    @field:JsonProperty(required = true)
    @get:JsonProperty(required = true)
    val type: HubConnectionType
)
