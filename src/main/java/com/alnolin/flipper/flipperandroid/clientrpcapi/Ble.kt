package com.alnolin.flipper.flipperandroid.clientrpcapi

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Advertisement of a BLE hub: manufacturer data by company id (decimal) as Base64, and the
 * signal strength in dBm.
 */
data class Ble (
    @field:JsonProperty(required = true)
    @get:JsonProperty(required = true)
    val manufacturerData: Map<String, String>,

    @field:JsonProperty(required = true)
    @get:JsonProperty(required = true)
    val rssi: Double
)
