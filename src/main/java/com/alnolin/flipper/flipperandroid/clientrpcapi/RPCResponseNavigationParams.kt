/*
 * A string-keyed map that holds the parameters of a navigation RPC response and converts itself to
 * and from JSON through a Jackson object named mapper. Every override passes straight through to
 * HashMap, so the class behaves like a plain HashMap seeded with the given elements.
 */
package com.alnolin.flipper.flipperandroid.clientrpcapi

import com.fasterxml.jackson.module.kotlin.readValue

class RPCResponseNavigationParams(elements: Map<String, Any>) : HashMap<String, Any>(elements) {
    override fun containsKey(key: String): Boolean {
        return super.containsKey(key)
    }

    override val entries: MutableSet<MutableMap.MutableEntry<String, Any>>
        get() = super.entries

    override fun get(key: String): Any? {
        return super.get(key)
    }

    override val keys: MutableSet<String>
        get() = super.keys

    override fun getOrDefault(key: String, defaultValue: Any): Any {
        return super.getOrDefault(key, defaultValue)
    }

    override val size: Int
        get() = super.size

    override val values: MutableCollection<Any>
        get() = super.values

    override fun remove(key: String): Any? {
        return super.remove(key)
    }

    override fun remove(key: String, value: Any): Boolean {
        return super.remove(key, value)
    }

    /**
     * Jackson writes the class as a JSON object of its entries, because it is a Map.
     */
    fun toJson(): String = mapper.writeValueAsString(this)

    companion object {
        // The Kotlin module's reified readValue takes its target type from the declared return
        // type, so no class argument is needed.
        fun fromJson(json: String): RPCResponseNavigationParams = mapper.readValue(json)
    }
}
