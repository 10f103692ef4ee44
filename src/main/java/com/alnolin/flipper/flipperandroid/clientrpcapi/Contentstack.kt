package com.alnolin.flipper.flipperandroid.clientrpcapi

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Content variants
 */
data class Contentstack(
    val aws: Aws? = null,

    @get:JsonProperty(required = true) @field:JsonProperty(required = true)
    val url: URL,

    @get:JsonProperty(required = true) @field:JsonProperty(required = true)
    val variants: Map<String, Variant>
)
