package com.alnolin.flipper.flipperandroid.clientrpcapi

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Ids of the projects to open.
 */
data class RPCNotifyProjectsRequestOpenParams (
    @field:JsonProperty(required = true)
    @get:JsonProperty(required = true)
    val projectIds: List<String>
)
