/*
 * Builds the current host configuration and the stored user settings, and pushes them to clients
 * over the WebSocket server as a ConfigurationChanged notification. emitCurrent is the only public
 * entry point. It collects device facts from Build, the package manager and DeviceHelper, and
 * picks a UI language. The language comes from an explicit user setting, or else from the system
 * locale matched against BuildConfig.AVAILABLE_LANGUAGES, with en-US as the fallback. Nothing is
 * cached, so each call reads the device and settings again.
 */
package com.alnolin.flipper.flipperandroid.configuration

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.alnolin.flipper.flipperandroid.App
import com.alnolin.flipper.flipperandroid.BuildConfig
import com.alnolin.flipper.flipperandroid.clientrpcapi.IHostConfiguration
import com.alnolin.flipper.flipperandroid.clientrpcapi.PlatformType
import com.alnolin.flipper.flipperandroid.helpers.DeviceHelper
import com.alnolin.flipper.flipperandroid.helpers.Serializers
import com.alnolin.flipper.flipperandroid.helpers.SharedPreferencesHelper
import com.alnolin.flipper.flipperandroid.server.RPCNotification
import com.alnolin.flipper.flipperandroid.services.SettingsService
import java.util.Locale

object ConfigurationHandler {
    fun emitCurrent(context: Context) {
        val hostConfiguration = IHostConfiguration(
            currentLanguage = getCurrentLanguage(context),
            deviceModelDescription = getDeviceModelDescription(),
            deviceType = DeviceHelper.getDeviceType(context),
            hasUSB = hasUSB(context),
            hostBuild = "1698387522",
            hostVersion = "3.4.1",
            isChina = true,
            operatingSystemDescription = getOperatingSystemDescription(context),
            platform = DeviceHelper.getPlatformType(context),
            region = Locale.getDefault().country,
            supportsReleaseChannels = false
        )
        val configJsonObject = JsonObject()
        // Gson cannot nest the IHostConfiguration object directly here, so its own JSON string is
        // parsed back into a Gson tree, giving the payload {"configuration": {"host": ...,
        // "userSettings": ...}}.
        configJsonObject.add("host", JsonParser.parseString(hostConfiguration.toJson()).asJsonObject)
        val userSettings = SharedPreferencesHelper.getUserSettings(context)
        configJsonObject.add("userSettings", Serializers.gson.toJsonTree(userSettings))
        val jsonElement = JsonObject()
        jsonElement.add("configuration", configJsonObject)
        App.wsServer.notify(RPCNotification.ConfigurationChanged(jsonElement))
    }

    private fun getDeviceModelDescription(): String {
        // formatted like:
        // Lenovo TB-X306X
        // Samsung SM-T837V
        // Vivo vivo Y75A

        // handle special case for ZUK where, for example, manufacturer is "zuk" and model is
        // "ZUK Z1"
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // The prefix test ignores case. Manufacturer "Samsung" with model "SM-T837V" gives
        // "Samsung SM-T837V", while manufacturer "zuk" with model "ZUK Z1" returns just "ZUK Z1",
        // so the name is not doubled.
        return if (!model.lowercase(Locale.getDefault()).startsWith(manufacturer.lowercase(Locale.getDefault()))) {
            "$manufacturer $model"
        } else model
    }

    private fun getOperatingSystemDescription(context: Context): String {
        val platformType = DeviceHelper.getPlatformType(context)
        val isChromeOS = platformType === PlatformType.Chrome
        // For example, release "11" on ChromeOS gives "Android 11 (ChromeOS)".
        return "Android " + Build.VERSION.RELEASE + (if (isChromeOS) " (ChromeOS)" else "")
    }

    private fun hasUSB(context: Context): Boolean {
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)
    }

    /**
     * The user's saved language wins and is returned unchecked. Otherwise the locale-derived tag
     * is kept only if it is in AVAILABLE_LANGUAGES, and any other result falls back to "en-US".
     */
    private fun getCurrentLanguage(context: Context): String {
        return SettingsService.getUserSettingLanguage(context) ?: getAppLocale(
            context, mapOf(
                "zh-CN" to "zh-Hans",
                "zh-TW" to "zh-Hant",
                "zh-HK" to "zh-Hant",
            )
        ).takeIf { BuildConfig.AVAILABLE_LANGUAGES.contains(it) } ?: "en-US"
    }

    private fun getAppLocale(context: Context, tagRemap: Map<String, String>): String {
        // The match returns the first entry of AVAILABLE_LANGUAGES, in that list's order rather
        // than the order of the tags, whose lowercase form equals any candidate.
        fun matchAvailableTagsCaseInsensitive(tags: List<String>): String? {
            val tags_ = tags.map { it.toLowerCase() }
            return BuildConfig.AVAILABLE_LANGUAGES.find { tags_.contains(it.toLowerCase()) }
        }

        fun permuteLanguageCountryScript(tag: String): List<String>? {
            // 3-part tags, such as zh-Hans-CN, are also tried as their 2-part forms (zh-Hans, zh-CN)
            val tagParts = tag.split('-')
            // One- and two-part tags return null, and the caller then tries the tag alone.
            if (tagParts.size != 3)
                return null
            // For example, "zh-Hans-CN" gives ["zh-Hans-CN", "zh-Hans", "zh-CN"].
            return listOf(tag, tagParts[0] + '-' + tagParts[1], tagParts[0] + '-' + tagParts[2])
        }

        fun remapTags(tagRemap: Map<String, String>, tags: List<String>): List<String> {
            // Tags with no remap entry pass through unchanged, and the remap keys match
            // case-sensitively.
            return tags.map { tagRemap.getOrDefault(it, it) }
        }

        // Only the first configured locale is used. Raw tags are tried first, then their remapped
        // forms. For example, "zh-TW" is not three parts, so it becomes ["zh-TW"]; if that is not
        // available, it is remapped to ["zh-Hant"].
        context.resources.configuration.locales[0].toLanguageTag().let { androidTag ->
            permuteLanguageCountryScript(androidTag).let { it ?: listOf(androidTag) }.let { tags ->
                matchAvailableTagsCaseInsensitive(tags) ?: matchAvailableTagsCaseInsensitive(remapTags(tagRemap, tags))
            }
        }.let {
            return it ?: "en-US"
        }
    }
}
