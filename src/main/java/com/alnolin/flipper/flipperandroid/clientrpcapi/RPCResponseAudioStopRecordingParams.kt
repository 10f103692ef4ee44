package com.alnolin.flipper.flipperandroid.clientrpcapi

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Absolute path of the saved recording, served by the web server under /data.
 */
data class RPCResponseAudioStopRecordingParams (
    @field:JsonProperty(required = true)
    @get:JsonProperty(required = true)
    val path: String
)
