/*
 * Builds the one Jackson ObjectMapper that every client API type goes through. It starts from the
 * Kotlin-aware mapper and adds a deserializer lookup that builds map-wrapper classes from a plain
 * map. Then, through convert, it registers a value-based serializer and deserializer pair for each
 * wire enum; an enum left off that list is written by its Kotlin name.
 */
package com.alnolin.flipper.flipperandroid.clientrpcapi

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.BeanDescription
import com.fasterxml.jackson.databind.DeserializationConfig
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.KeyDeserializer
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.deser.std.StdDelegatingDeserializer
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer
import com.fasterxml.jackson.databind.module.SimpleDeserializers
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.databind.ser.std.StdSerializer
import com.fasterxml.jackson.databind.type.MapType
import com.fasterxml.jackson.databind.util.StdConverter
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

/**
 * Writes an enum as its wire value and reads it back through its fromValue, so an unknown value
 * fails the read.
 */
private fun <T : Any> ObjectMapper.convert(type: Class<T>, fromValue: (String) -> T, toValue: (T) -> String) =
    registerModule(SimpleModule().apply {
        // Writes the string that toValue returns, so HubConnectionType.USB becomes "usb" rather
        // than "USB".
        addSerializer(type, object : StdSerializer<T>(type) {
            override fun serialize(value: T, gen: JsonGenerator, provider: SerializerProvider) =
                gen.writeString(toValue(value))
        })
        addDeserializer(type, object : StdDeserializer<T>(type) {
            // An unknown string reaches the else branch of fromValue, so its
            // IllegalArgumentException surfaces as a failed read.
            override fun deserialize(p: JsonParser, ctxt: DeserializationContext): T = fromValue(p.valueAsString)
        })
    })

/**
 * A map class built from a Map, such as RPCRequestNavigationParams, is read as a plain map that is
 * then handed to that constructor.
 */
private object MapClassDeserializers : SimpleDeserializers() {
    override fun findMapDeserializer(type: MapType, config: DeserializationConfig, beanDesc: BeanDescription,
                                     keyDeserializer: KeyDeserializer?, elementTypeDeserializer: TypeDeserializer?,
                                     elementDeserializer: JsonDeserializer<*>?): JsonDeserializer<*>? {
        // Only classes with exactly one public constructor taking a single Map qualify, such as
        // the HashMap subclasses like Aws; for any other class, returning null lets Jackson use
        // its normal map deserializer.
        val constructor = type.rawClass.constructors.singleOrNull { it.parameterTypes.contentEquals(arrayOf(Map::class.java)) }
            ?: return null
        // The target type keeps the key and value types but uses LinkedHashMap, so the delegate
        // reads ordinary JSON object entries in document order.
        val plainMap = config.typeFactory.constructMapType(LinkedHashMap::class.java, type.keyType, type.contentType)
        return StdDelegatingDeserializer<Any>(object : StdConverter<Any, Any>() {
            // Each map that is read is passed to that constructor by reflection; for Aws, the
            // HashMap(Map) super call copies the entries.
            override fun convert(value: Any): Any = constructor.newInstance(value)
        }, plainMap, null)
    }
}

/**
 * The one mapper for every client API type: Kotlin data classes, wire names from @JsonProperty,
 * enums by value.
 */
val mapper: ObjectMapper = jacksonObjectMapper().apply {
    registerModule(SimpleModule().apply { setDeserializers(MapClassDeserializers) })
    // Each line pairs an enum class with its fromValue and value; for example,
    // DeviceOrientation.Portrait is written as "portrait", and "portrait" reads back as Portrait.
    convert(BLECharacteristicWriteMethod::class.java, BLECharacteristicWriteMethod::fromValue) { it.value }
    convert(ClientAPINotification::class.java, ClientAPINotification::fromValue) { it.value }
    convert(ClientAPIRequest::class.java, ClientAPIRequest::fromValue) { it.value }
    convert(ClientAPIV1HTTPPostRequest::class.java, ClientAPIV1HTTPPostRequest::fromValue) { it.value }
    convert(DeviceOrientation::class.java, DeviceOrientation::fromValue) { it.value }
    convert(DeviceType::class.java, DeviceType::fromValue) { it.value }
    convert(HubConnectionType::class.java, HubConnectionType::fromValue) { it.value }
    convert(PlatformType::class.java, PlatformType::fromValue) { it.value }
    convert(ProjectFolderStatus::class.java, ProjectFolderStatus::fromValue) { it.value }
}
