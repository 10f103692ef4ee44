/*
 * Carries the optional parameters of a navigate notification and converts them to and from JSON
 * through the shared mapper; any field left out stays null.
 */
package com.alnolin.flipper.flipperandroid.clientrpcapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.core.type.TypeReference

data class RPCNotifyNavigateParams (
    @field:JsonProperty("lessonId")
    @get:JsonProperty("lessonId")
    val lessonID: String? = null,

    val product: String? = null,

    val startLesson: Boolean? = null,

    @field:JsonProperty("unitId")
    @get:JsonProperty("unitId")
    val unitID: String? = null
) {
    fun toJson(): String = mapper.writeValueAsString(this)

    companion object {
        fun fromJson(json: String): RPCNotifyNavigateParams =
            mapper.readValue(json, object : TypeReference<RPCNotifyNavigateParams>() {})
    }
}
