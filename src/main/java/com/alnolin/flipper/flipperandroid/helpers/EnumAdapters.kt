package com.alnolin.flipper.flipperandroid.helpers

import com.alnolin.flipper.flipperandroid.clientrpcapi.DeviceOrientation
import com.alnolin.flipper.flipperandroid.clientrpcapi.DeviceType
import com.alnolin.flipper.flipperandroid.clientrpcapi.HubConnectionType
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

/**
 * Gson writes and reads a client API enum by its wire value, as the shared Jackson mapper does.
 */
open class ValueEnumAdapter<T>(private val toValue: (T) -> String, private val fromValue: (String) -> T) :
    JsonSerializer<T>, JsonDeserializer<T> {
    override fun serialize(src: T, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
        JsonPrimitive(toValue(src))

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): T =
        fromValue(json.asString)
}

class DeviceOrientationAdapter : ValueEnumAdapter<DeviceOrientation>({ it.value }, DeviceOrientation::fromValue)

class HubConnectionTypeAdapter : ValueEnumAdapter<HubConnectionType>({ it.value }, HubConnectionType::fromValue)

class DeviceTypeAdapter : ValueEnumAdapter<DeviceType>({ it.value }, DeviceType::fromValue)
