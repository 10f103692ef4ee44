/*
 * Wraps the local paths named in a delete-resources request and converts them to and from JSON
 * with the shared mapper.
 */
package com.alnolin.flipper.flipperandroid.clientrpcapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.core.type.TypeReference

data class RPCRequestContentDeleteResourcesParams (
    @field:JsonProperty(required = true)
    @get:JsonProperty(required = true)
    val localPaths: List<String>
) {
    fun toJson(): String = mapper.writeValueAsString(this)

    companion object {
        fun fromJson(json: String): RPCRequestContentDeleteResourcesParams =
            mapper.readValue(json, object : TypeReference<RPCRequestContentDeleteResourcesParams>() {})
    }
}
