package com.alnolin.flipper.flipperandroid.clientrpcapi

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * message is the Base64 text of the bytes to send to the hub with this connection id.
 */
data class RPCRequestHubSendParams (
    @field:JsonProperty(required = true)
    @get:JsonProperty(required = true)
    val id: String,

    @field:JsonProperty(required = true)
    @get:JsonProperty(required = true)
    val message: String
)
