package com.alnolin.flipper.flipperandroid.clientrpcapi

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Text from the clipboard.
 */
data class RPCNotifyPythonPasteParams (
    @field:JsonProperty(required = true)
    @get:JsonProperty(required = true)
    val text: String
)
