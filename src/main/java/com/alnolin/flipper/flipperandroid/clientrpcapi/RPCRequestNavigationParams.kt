/*
 * Keeps navigation request parameters as a string-keyed map with nullable values instead of fixed
 * fields, so the JSON object can hold any keys.
 */
package com.alnolin.flipper.flipperandroid.clientrpcapi

import com.fasterxml.jackson.core.type.TypeReference

class RPCRequestNavigationParams : HashMap<String, Any?> {
    /**
     * Copies the entries of the given map into this one.
     */
    constructor(elements: Map<String, Any?>) : super(elements)

    fun toJson(): String = mapper.writeValueAsString(this)

    companion object {
        fun fromJson(json: String): RPCRequestNavigationParams =
            mapper.readValue(json, object : TypeReference<RPCRequestNavigationParams>() {})
    }
}
