package com.alnolin.flipper.flipperandroid.clientrpcapi

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Height of the soft keyboard and of the web view, in pixels.
 */
data class RPCNotifyHostKeyboardOverlayParams (
    @field:JsonProperty(required = true)
    @get:JsonProperty(required = true)
    val availableHeight: Double,

    @field:JsonProperty(required = true)
    @get:JsonProperty(required = true)
    val height: Double
)
