package com.alnolin.flipper.flipperandroid.clientrpcapi

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * level is the peak amplitude from 0 to 1; time is the seconds recorded so far (0 when not
 * saving).
 */
data class RPCNotifyAudioLevelUpdateParams (
    @field:JsonProperty(required = true)
    @get:JsonProperty(required = true)
    val level: Double,

    @field:JsonProperty(required = true)
    @get:JsonProperty(required = true)
    val time: Double
)
