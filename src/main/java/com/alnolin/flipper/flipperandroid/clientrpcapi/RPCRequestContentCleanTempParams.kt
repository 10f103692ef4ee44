package com.alnolin.flipper.flipperandroid.clientrpcapi

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * tmpID travels as "tmpId".
 */
data class RPCRequestContentCleanTempParams (
    @field:JsonProperty("tmpId", required = true)
    @get:JsonProperty("tmpId", required = true)
    val tmpID: String
)
