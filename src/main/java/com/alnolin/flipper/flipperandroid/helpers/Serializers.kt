/*
 * Provides the app's two JSON tools. One is a single Gson instance with custom adapters for
 * DeviceOrientation, HubConnectionType and DeviceType. The other is a set of helpers around the
 * shared Jackson mapper from clientrpcapi, which parse text into typed objects or flatten any
 * object into a plain map.
 */
package com.alnolin.flipper.flipperandroid.helpers

import com.fasterxml.jackson.databind.DeserializationFeature
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.alnolin.flipper.flipperandroid.clientrpcapi.DeviceOrientation
import com.alnolin.flipper.flipperandroid.clientrpcapi.DeviceType
import com.alnolin.flipper.flipperandroid.clientrpcapi.HubConnectionType
import com.alnolin.flipper.flipperandroid.clientrpcapi.mapper

class Serializers {
    companion object {
        private fun getGsonInstance(): Gson {
            val builder = GsonBuilder()
            builder.registerTypeAdapter(DeviceOrientation::class.java, DeviceOrientationAdapter())
            builder.registerTypeAdapter(HubConnectionType::class.java, HubConnectionTypeAdapter())
            builder.registerTypeAdapter(DeviceType::class.java, DeviceTypeAdapter())

            return builder.create()
        }

        /**
         * Built once when the companion is first used, then shared by every caller, including
         * SharedPreferencesHelper's user-settings code.
         */
        val gson = getGsonInstance()

        /**
         * Inline and reified so that T::class.java is available at each call site.
         */
        inline fun <reified T> parse(s: String, failOnUnknownProperties: Boolean = true): T {
            // configure changes the shared mapper itself, so this flag stays in effect for any
            // other use of the mapper until the next parse sets it again.
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, failOnUnknownProperties)
            return mapper.readValue(s, T::class.java)
        }

        @Suppress("UNCHECKED_CAST")
        fun convertToMap(options: Any): Map<String, Any> {
            // A Gson JsonObject already renders itself as JSON through toString, while any other
            // object is written by the Jackson mapper. Either text is then read back as a map, so
            // nested objects become nested maps.
            val map = when (options) {
                is JsonObject -> options.toString()
                else -> mapper.writeValueAsString(options)
            }
            // The cast is unchecked: keys and values are whatever Jackson produces from the text.
            return mapper.readValue(map, Map::class.java)
                    as Map<String, Any>
        }
    }
}
