package com.alnolin.flipper.flipperandroid.clientrpcapi

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Body of the v1 POST that turns error reporting on or off.
 */
data class HTTPPostSentryEnabledBodyV1 (
    @field:JsonProperty(required = true)
    @get:JsonProperty(required = true)
    val enabled: Boolean
)
