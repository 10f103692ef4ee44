/*
 * Keeps the delete-resources response as a string-keyed map with nullable values, so its JSON
 * object holds whatever entries the map has.
 */
package com.alnolin.flipper.flipperandroid.clientrpcapi

import com.fasterxml.jackson.core.type.TypeReference

class RPCResponseContentDeleteResourcesParams : HashMap<String, Any?> {
    constructor(elements: Map<String, Any?>) : super(elements)

    /**
     * Writes the map's entries out as one JSON object.
     */
    fun toJson(): String = mapper.writeValueAsString(this)

    companion object {
        fun fromJson(json: String): RPCResponseContentDeleteResourcesParams =
            mapper.readValue(json, object : TypeReference<RPCResponseContentDeleteResourcesParams>() {})
    }
}
