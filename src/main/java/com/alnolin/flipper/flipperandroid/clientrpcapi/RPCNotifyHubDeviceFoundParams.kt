package com.alnolin.flipper.flipperandroid.clientrpcapi

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * A hub found by a scan; its id is prefixed with the type value.
 */
data class RPCNotifyHubDeviceFoundParams (
    @field:JsonProperty(required = true)
    @get:JsonProperty(required = true)
    val device: IDeviceFound
)
