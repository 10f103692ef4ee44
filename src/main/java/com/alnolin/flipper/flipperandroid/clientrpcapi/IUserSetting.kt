/*
 * Parses one stored setting with the shared mapper; an object stored as value comes back as a
 * plain map.
 */
package com.alnolin.flipper.flipperandroid.clientrpcapi

import com.fasterxml.jackson.module.kotlin.readValue

/**
 * One user setting; value is whatever JSON the client stored.
 */
data class IUserSetting (
    val value: Any? = null
) {
    companion object {
        fun fromJson(json: String): IUserSetting = mapper.readValue(json)
    }
}
