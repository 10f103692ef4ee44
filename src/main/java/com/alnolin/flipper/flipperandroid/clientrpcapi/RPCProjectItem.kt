package com.alnolin.flipper.flipperandroid.clientrpcapi

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * One stored project. Times are Date.toString() texts; size is in bytes.
 */
data class RPCProjectItem (
    @field:JsonProperty(required = true)
    @get:JsonProperty(required = true)
    val creationTime: String,

    @field:JsonProperty(required = true)
    @get:JsonProperty(required = true)
    val id: String,

    @field:JsonProperty(required = true)
    @get:JsonProperty(required = true)
    val lastSave: String,

    @field:JsonProperty(required = true)
    @get:JsonProperty(required = true)
    val name: String,

    @field:JsonProperty(required = true)
    @get:JsonProperty(required = true)
    val size: Double
)
