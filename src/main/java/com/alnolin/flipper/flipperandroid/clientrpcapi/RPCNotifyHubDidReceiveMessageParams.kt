package com.alnolin.flipper.flipperandroid.clientrpcapi

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * message is the Base64 text of the bytes the hub with this connection id sent.
 */
data class RPCNotifyHubDidReceiveMessageParams (
    @field:JsonProperty(required = true)
    @get:JsonProperty(required = true)
    val id: String,

    @field:JsonProperty(required = true)
    @get:JsonProperty(required = true)
    val message: String
)
