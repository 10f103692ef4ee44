package com.alnolin.flipper.flipperandroid.clientrpcapi

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Writes resource as text to localPath under the downloaded content.
 */
data class RPCRequestContentWriteResourceParams (
    @field:JsonProperty(required = true)
    @get:JsonProperty(required = true)
    val localPath: String,

    @field:JsonProperty(required = true)
    @get:JsonProperty(required = true)
    val resource: String
)
