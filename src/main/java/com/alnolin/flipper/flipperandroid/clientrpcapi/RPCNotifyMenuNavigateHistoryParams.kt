package com.alnolin.flipper.flipperandroid.clientrpcapi

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Direction to move in the history: "back" or "forward".
 */
data class RPCNotifyMenuNavigateHistoryParams (
    @field:JsonProperty(required = true)
    @get:JsonProperty(required = true)
    val direction: String
)
