/*
 * Describes how to reach a BLE service through its service UUID, transmit and receive
 * characteristic UUIDs, write method and optional MTU, and converts it to and from JSON with the
 * shared Jackson mapper.
 */
package com.alnolin.flipper.flipperandroid.clientrpcapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.module.kotlin.readValue

/** Defines parameters for communication with a BLE service  */
data class IBLEService(
        @JsonProperty("desiredMtu") val desiredMTU: Double? = null,
        @JsonProperty(required = true) val receiveCharacteristicUUID: String,
        @JsonProperty(required = true) val serviceUUID: String,
        @JsonProperty(required = true) val transmitCharacteristicUUID: String,
        @JsonProperty(required = true) val writeMethod: BLECharacteristicWriteMethod
) {

	@Throws(JsonProcessingException::class)
	fun toJson(): String {
		return mapper.writeValueAsString(this)
	}

	companion object {
		@Throws(JsonProcessingException::class)
		fun fromJson(json: String): IBLEService {
			// Jackson throws instead of returning an object when any property marked required is
			// missing.
			return mapper.readValue<IBLEService>(json)
		}
	}
}
