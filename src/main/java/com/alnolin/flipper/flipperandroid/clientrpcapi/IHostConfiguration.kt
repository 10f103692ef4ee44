/*
 * Holds host attributes, such as language, device and platform types, USB and Bluetooth
 * availability and project folder state, and converts them to and from JSON with the shared
 * Jackson mapper. Required fields must appear in incoming JSON, while nullable ones fall back to
 * null.
 */
package com.alnolin.flipper.flipperandroid.clientrpcapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.module.kotlin.readValue

/** Defines configuration or attributes of the host that support can utilize  */
data class IHostConfiguration(
        @JsonProperty(required = true) val currentLanguage: String,
        @JsonProperty(required = true) val deviceModelDescription: String,
        @JsonProperty(required = true) val deviceType: DeviceType,
        val hasBluetooth: Boolean? = null,
        val hasGrantedBluetooth: Boolean? = null,
        @JsonProperty(required = true) val hasUSB: Boolean,
        val hasWebFileSystemAccess: Boolean? = null,
        val hostBuild: String? = null,
        @JsonProperty(required = true) val hostVersion: String,
        @JsonProperty("isChina") val isChina: Boolean? = null,
        @JsonProperty(required = true) val operatingSystemDescription: String,
        @JsonProperty(required = true) val platform: PlatformType,
        val projectFolderPath: String? = null,
        val projectFolderStatus: ProjectFolderStatus? = null,
        @JsonProperty(required = true) val region: String,
        @JsonProperty(required = true) val supportsReleaseChannels: Boolean
) {

	fun toJson(): String {
		// Uses the same mapper as fromJson, so the text it produces can be read back into an equal
		// instance.
		return mapper.writeValueAsString(this)
	}

	companion object {
		@Throws(JsonProcessingException::class)
		fun fromJson(json: String): IHostConfiguration {
			// Malformed JSON or a missing required field raises a JsonProcessingException subtype
			// rather than yielding a partial object.
			return mapper.readValue<IHostConfiguration>(json)
		}
	}
}
