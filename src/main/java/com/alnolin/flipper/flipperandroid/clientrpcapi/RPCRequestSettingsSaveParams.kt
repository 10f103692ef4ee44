package com.alnolin.flipper.flipperandroid.clientrpcapi

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Settings to merge into the stored ones, by key.
 */
data class RPCRequestSettingsSaveParams (
    @field:JsonProperty(required = true)
    @get:JsonProperty(required = true)
    val settings: Map<String, IUserSetting>
)
