package com.alnolin.flipper.flipperandroid.clientrpcapi

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The orientation to lock the screen to.
 */
data class RPCRequestDeviceSetOrientationParams (
    @field:JsonProperty(required = true)
    @get:JsonProperty(required = true)
    val orientation: DeviceOrientation
)
