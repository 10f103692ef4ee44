/*
 * Checks that settings saved over JSON-RPC are merged by key and appear in the configuration the
 * app pushes after /configuration/request. The host section reports language, device type,
 * platform, version and region. The test runs under the zh-TW locale, so the language fallback is
 * visible before anything is saved.
 */
package com.alnolin.flipper.flipperandroid

import com.alnolin.flipper.flipperandroid.start.AppHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rTW")
class SettingsConfigurationTest {
    private val host = AppHost.start()

    @After
    fun tearDown() = host.destroy()

    @Test
    fun savedSettingsMergeAndReachTheConfiguration() {
        val client = RpcClient(host)
        // No saved language: the locale zh-TW maps to the available "zh-Hant".
        assertTrue(client.call("/configuration/request").path("result").isObject)
        val before = client.notification("/configuration/changed").path("configuration")
        assertEquals("zh-Hant", before.path("host").path("currentLanguage").asText())
        assertEquals(0, before.path("userSettings").size())

        // Each setting is sent as its key mapped to an object holding value.
        fun save(vararg settings: Pair<String, String>) = assertTrue(client.call("/settings/save",
            mapOf("settings" to settings.associate { (k, v) -> k to mapOf("value" to v) })).has("result"))
        save("ui.language" to "de-DE", "editor.theme" to "dark")
        // The second save replaces ui.language and keeps editor.theme, so two settings remain.
        save("ui.language" to "fr-FR")

        client.call("/configuration/request")
        val config = client.notification("/configuration/changed").path("configuration")
        val hostConfig = config.path("host")
        // A saved ui.language wins over the locale, while the region still follows the locale.
        assertEquals("fr-FR", hostConfig.path("currentLanguage").asText())
        assertEquals("phone", hostConfig.path("deviceType").asText())
        assertEquals("android", hostConfig.path("platform").asText())
        assertEquals("3.4.1", hostConfig.path("hostVersion").asText())
        assertEquals("TW", hostConfig.path("region").asText())
        val settings = config.path("userSettings")
        assertEquals(2, settings.size())
        assertEquals("fr-FR", settings.path("ui.language").path("value").asText())
        assertEquals("dark", settings.path("editor.theme").path("value").asText())
        client.closeBlocking()
    }
}
