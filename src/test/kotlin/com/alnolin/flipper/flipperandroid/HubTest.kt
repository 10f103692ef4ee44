package com.alnolin.flipper.flipperandroid

import android.hardware.usb.UsbDevice
import android.util.Base64
import com.alnolin.flipper.flipperandroid.start.AppHost
import com.alnolin.flipper.flipperandroid.start.StandInHubs
import com.fasterxml.jackson.databind.JsonNode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The service of the stand-in BLE hub as a web client names it when connecting. */
val standInBleService = mapOf(
    "serviceUUID" to StandInHubs.SERVICE.toString(),
    "receiveCharacteristicUUID" to StandInHubs.RECEIVE.toString(),
    "transmitCharacteristicUUID" to StandInHubs.TRANSMIT.toString(),
    "writeMethod" to "with_response")

/** The hub of this type the app reported to this client first. */
fun RpcClient.found(type: String): JsonNode = waitFor(10_000, "a $type hub") {
    // Matches "hub/devicefound" (written without a leading slash) whose device has the given type,
    // waiting up to 10 s.
    it.path("method").asText() == "hub/devicefound" && it.path("params").path("device").path("type").asText() == type
}.path("params").path("device")

/** A web client's way with one hub of each type: scan, connect, echo, disconnect. */
@RunWith(RobolectricTestRunner::class)
class HubTest {
    private val host = StandInHubs.install().let { AppHost.start() }
    private val client = RpcClient(host)

    @After
    fun tearDown() {
        client.closeBlocking()
        host.destroy()
    }

    // Returns the found device node, so the transport tests can check their own fields on it.
    private fun roundTrip(type: String, nativeId: String, name: String, ble: Map<String, String>? = null): JsonNode {
        assertTrue(client.call("/hub/startscan", mapOf("type" to type)).has("result"))
        val device = client.found(type)
        val id = device.path("id").asText()
        // The id joins the transport type and the native id with "|".
        assertEquals("$type|$nativeId", id)
        assertEquals(name, device.path("name").asText())
        assertTrue(client.call("/hub/stopscan", mapOf("type" to type)).has("result"))
        // Stopping a scan sends a scanningstopped notification naming its type.
        assertEquals(type, client.notification("/hub/scanningstopped").path("type").asText())

        // Only BLE connects name a service. For other types the null pair is dropped.
        val connect = listOfNotNull("device" to device, ble?.let { "bleService" to it }).toMap()
        val connected = client.call("/hub/connect", connect)
        assertTrue(connected.toString(), connected.has("result"))
        assertEquals(id, client.notification("/hub/connected").path("deviceId").asText())
        // The connection list now holds exactly this one hub.
        assertEquals(listOf(id), client.call("/hub/connections").path("result").map { it.path("id").asText() })

        // Messages travel as Base64. NO_WRAP keeps line breaks out of the encoded text.
        val message = Base64.encodeToString("hello hub".toByteArray(), Base64.NO_WRAP)
        assertTrue(client.call("/hub/send", mapOf("id" to id, "message" to message)).has("result"))
        // The echo may come in pieces (the USB hub sends one byte a packet).
        val echo = {
            client.received.map { it.path("params") }.filter { it.path("id").asText() == id && it.has("message") }
                .joinToString("") { String(Base64.decode(it.path("message").asText(), Base64.DEFAULT)) }
        }
        // Turns until the joined pieces reach 9 characters. The exact comparison after it catches
        // extra or wrong bytes.
        host.turnUntil(10_000) { echo().length >= "hello hub".length }
        assertEquals("hello hub", echo())

        assertTrue(client.call("/hub/disconnect", mapOf("id" to id)).has("result"))
        assertEquals(id, client.notification("/hub/disconnected").path("deviceId").asText())
        // After the disconnect, no connections remain.
        assertEquals(0, client.call("/hub/connections").path("result").size())
        return device
    }

    @Test
    fun bleHubIsFoundConnectedEchoedAndDisconnected() {
        val device = roundTrip("bluetooth-lowenergy", StandInHubs.BLE_ADDRESS, StandInHubs.BLE_NAME, standInBleService)
        // Manufacturer data travels by decimal company id, Base64 encoded.
        val data = device.path("ble").path("manufacturerData").path("919").asText()
        assertEquals(listOf<Byte>(0x00, 0x40), Base64.decode(data, Base64.DEFAULT).toList())
    }

    @Test
    fun classicHubIsFoundConnectedEchoedAndDisconnected() {
        roundTrip("bluetooth-classic", StandInHubs.CLASSIC_ADDRESS, StandInHubs.CLASSIC_NAME)
    }

    @Test
    fun usbHubIsFoundConnectedEchoedAndDisconnected() {
        val device = roundTrip("usb", "${UsbDevice.getDeviceId(StandInHubs.USB_PATH)}", StandInHubs.USB_NAME)
        // USB devices also report a serial section with the vendor id.
        assertEquals(0x0694, device.path("serial").path("vendorId").asInt())
    }
}
