/*
 * Holds user settings keyed by string name in a HashMap and converts the whole map to and from
 * JSON text through the shared Jackson mapper; the overridden members only forward to HashMap.
 */
package com.alnolin.flipper.flipperandroid.clientrpcapi

import com.fasterxml.jackson.module.kotlin.readValue

@Suppress("EqualsOrHashCode")
class IUserSettings(elements: Map<String, IUserSetting>): HashMap<String, IUserSetting>(elements) {

  override fun containsKey(key: String): Boolean {
    return super.containsKey(key)
  }

  override fun containsValue(value: IUserSetting): Boolean {
    return super.containsValue(value)
  }

  override val entries: MutableSet<MutableMap.MutableEntry<String, IUserSetting>>
    get() = super.entries

  override fun get(key: String): IUserSetting? {
    return super.get(key)
  }

  override val keys: MutableSet<String>
    get() = super.keys

  override fun getOrDefault(key: String, defaultValue: IUserSetting): IUserSetting {
    return super.getOrDefault(key, defaultValue)
  }

  override val size: Int
    get() = super.size

  override val values: MutableCollection<IUserSetting>
    get() = super.values

  override fun remove(key: String): IUserSetting? {
    return super.remove(key)
  }

  override fun remove(key: String, value: IUserSetting): Boolean {
    return super.remove(key, value)
  }

  /**
   * Serializes the map's current entries, so puts and removes made after construction are
   * included.
   */
  fun toJson(): String {
    return mapper.writeValueAsString(this)
  }

  companion object {
    fun fromJson(json: String): IUserSettings {
      // readValue takes its target type from the declared return type, so the JSON is read as
      // IUserSettings; malformed JSON makes Jackson throw rather than return an empty map.
      return mapper.readValue(json)
    }
  }
}
