package com.alnolin.flipper.flipperandroid.clientrpcapi

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * projectID travels as "projectId".
 */
data class RPCRequestProjectsShareParams (
    @field:JsonProperty("projectId", required = true)
    @get:JsonProperty("projectId", required = true)
    val projectID: String
)
