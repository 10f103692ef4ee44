/*
 * Holds an application configuration that is read from and written to JSON, with nested types for
 * content, platform, web and socket settings. fromJson builds an instance from text and toJson
 * turns one back into text, and both directions go through the same shared mapper.
 */
package com.alnolin.flipper.flipperandroid.clientrpcapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.module.kotlin.readValue

/**
 * Every property except deleteExistingContent and sentry carries required = true on both getter
 * and field, so its key is marked as mandatory when parsing. appID is read and written under the
 * key appId rather than its property name. The two nullable properties default to null when their
 * keys are absent.
 */
data class IAppConfig(
    @get:JsonProperty(required = true, value = "appId") @field:JsonProperty(required = true, value = "appId")
    val appID: String,

    @get:JsonProperty(required = true) @field:JsonProperty(required = true)
    val appWindowBackground: String,

    @get:JsonProperty(required = true) @field:JsonProperty(required = true)
    val availableLanguages: List<String>,

    @get:JsonProperty(required = true) @field:JsonProperty(required = true)
    val contentFolder: String,

    @get:JsonProperty(required = true) @field:JsonProperty(required = true)
    val contentstack: Contentstack,

    @get:JsonProperty(required = true) @field:JsonProperty(required = true)
    val cutoutAreaBackground: String,

    @get:JsonProperty(required = true) @field:JsonProperty(required = true)
    val defaultLanguage: String,

    val deleteExistingContent: Boolean? = null,

    @get:JsonProperty(required = true) @field:JsonProperty(required = true)
    val fileAssociations: List<FileAssociationElement>,

    @get:JsonProperty(required = true) @field:JsonProperty(required = true)
    val fullVersion: String,

    @get:JsonProperty(required = true) @field:JsonProperty(required = true)
    val ios: IAppConfigIos,

    @get:JsonProperty(required = true) @field:JsonProperty(required = true)
    val macos: IAppConfigMacos,

    @get:JsonProperty(required = true) @field:JsonProperty(required = true)
    val name: String,

    @get:JsonProperty(required = true) @field:JsonProperty(required = true)
    val platform: String,

    @get:JsonProperty(required = true) @field:JsonProperty(required = true)
    val projectFolder: String,

    @get:JsonProperty(required = true) @field:JsonProperty(required = true)
    val rtlLanguages: List<String>,

    val sentry: Sentry? = null,

    @get:JsonProperty(required = true) @field:JsonProperty(required = true)
    val shortName: String,

    @get:JsonProperty(required = true) @field:JsonProperty(required = true)
    val userDataFolder: String,

    @get:JsonProperty(required = true) @field:JsonProperty(required = true)
    val version: String,

    @get:JsonProperty(required = true) @field:JsonProperty(required = true)
    val web: Web,

    @get:JsonProperty(required = true) @field:JsonProperty(required = true)
    val windows: IAppConfigWindows,

    @get:JsonProperty(required = true) @field:JsonProperty(required = true)
    val ws: Ws
) {
    // Serializes this instance, including its nested objects, with the same mapper that fromJson
    // reads with.
    fun toJson(): String = mapper.writeValueAsString(this)

    companion object {
        // The reified readValue extension takes the target type from its type argument, and any
        // parsing error thrown by the mapper propagates to the caller.
        fun fromJson(json: String) = mapper.readValue<IAppConfig>(json)
    }
}
