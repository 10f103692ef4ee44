package com.alnolin.flipper.flipperandroid.clientrpcapi

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Whether audio may be recorded.
 */
data class RPCResponseAudioCheckRecordingPermissionParams (
    @field:JsonProperty(required = true)
    @get:JsonProperty(required = true)
    val granted: Boolean
)
