package com.alnolin.flipper.flipperandroid.clientrpcapi

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The link to open outside the app.
 */
data class RPCRequestContentOpenExternalLinkParams (
    @field:JsonProperty(required = true)
    @get:JsonProperty(required = true)
    val link: String
)
