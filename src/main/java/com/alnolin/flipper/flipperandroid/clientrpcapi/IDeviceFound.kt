package com.alnolin.flipper.flipperandroid.clientrpcapi

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * A hub found by a scan. id is what the host connects to; exactly one of ble, btc and serial
 * is set, matching type.
 */
data class IDeviceFound (
    val ble: Ble? = null,

    val btc: Btc? = null,

    @field:JsonProperty(required = true)
    @get:JsonProperty(required = true)
    val id: String,

    @field:JsonProperty(required = true)
    @get:JsonProperty(required = true)
    val name: String,

    val serial: Serial? = null,

    @field:JsonProperty(required = true)
    @get:JsonProperty(required = true)
    val type: HubConnectionType
)
