package com.alnolin.flipper.flipperandroid

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.WindowManager
import com.alnolin.flipper.flipperandroid.connectionmanager.ConnectionManager
import com.alnolin.flipper.flipperandroid.start.AppHost
import com.alnolin.flipper.flipperandroid.start.StandInHubs
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.util.ReflectionHelpers

/** What happens to hubs around them: Bluetooth off, clients leaving, firmware updates, failures. */
@RunWith(RobolectricTestRunner::class)
class HubLifecycleTest {
    private val host = StandInHubs.install().let { AppHost.start() }
    private val client = RpcClient(host)

    /** The server closes the hubs as the client leaves; destroying only after that keeps one closer. */
    @After
    fun tearDown() {
        client.closeBlocking()
        // Waits until ConnectionManager has no connections before destroying the host.
        host.turnUntil(5_000) { ConnectionManager.getConnections().isEmpty() }
        host.destroy()
    }

    /**
     * Ids of the hubs that /hub/connections lists, as a set.
     */
    private fun RpcClient.ids() = call("/hub/connections").path("result").map { it.path("id").asText() }.toSet()

    private fun RpcClient.scanAndConnect(type: String, ble: Map<String, String>? = null): String {
        call("/hub/startscan", mapOf("type" to type))
        val device = found(type)
        // With no BLE service, the let yields null and listOfNotNull drops it, so only BLE
        // connects send bleService.
        val params = listOfNotNull("device" to device, ble?.let { "bleService" to it }).toMap()
        assertTrue(call("/hub/connect", params).has("result"))
        return device.path("id").asText()
    }

    /**
     * Ids come back in the order BLE, classic, USB, so index 2 is the USB hub.
     */
    private fun RpcClient.connectAll() = listOf(scanAndConnect("bluetooth-lowenergy", standInBleService),
                                                scanAndConnect("bluetooth-classic"), scanAndConnect("usb"))

    @Test
    fun theLastClientLeavingAndBluetoothOffCloseTheirHubs() {
        val hubs = client.connectAll()
        assertTrue(client.call("/hub/connections/validate").has("result"))
        assertEquals(hubs.toSet(), client.ids())

        // Hubs stay connected and the USB scan reports hubs attached later, until the last client leaves.
        val second = RpcClient(host)
        // Closing the first client while a second is open leaves the hubs and scans running.
        client.closeBlocking()
        val hub = (host.activity.getSystemService(Context.USB_SERVICE) as UsbManager).deviceList.values.single()
        val attached = Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, hub)
        host.activity.sendBroadcast(attached)
        // The still-running USB scan reports the re-attached hub under the same id.
        assertEquals(hubs[2], second.found("usb").path("id").asText())
        assertEquals(hubs.toSet(), second.ids())
        second.closeBlocking()
        val third = RpcClient(host)
        // Turns until a fresh client sees the hubs closed after the last earlier client left.
        host.turnUntil(10_000) { third.ids().isEmpty() }
        assertEquals(emptySet<String>(), third.ids())
        host.activity.sendBroadcast(attached)
        host.turn(300)
        // No found message for a USB hub may arrive for the re-broadcast attach, since the scan
        // ended with the last client.
        assertTrue(third.received.none { it.path("params").path("device").path("type").asText() == "usb" })

        // Bluetooth off stops the Bluetooth scans and closes the Bluetooth hubs; USB stays.
        val usb = third.connectAll()[2]
        host.activity.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
            .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        // Both Bluetooth scans report stopping. The order isn't relied on, so the types are
        // compared as a set.
        val stopped = List(2) { third.notification("/hub/scanningstopped").path("type").asText() }
        assertEquals(setOf("bluetooth-lowenergy", "bluetooth-classic"), stopped.toSet())
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // On the system side, the LE scanner holds no active scans and classic discovery is off.
        assertTrue(shadowOf(adapter.bluetoothLeScanner).activeScans.isEmpty() && !adapter.isDiscovering)
        // Only the USB hub stays connected.
        assertEquals(setOf(usb), third.ids())
        third.closeBlocking()
    }

    @Test
    fun updatingFirmwareKeepsTheScreenOnForTheExpectedTime() {
        // The shadow main looper moves the clock forward without real waiting.
        val looper = shadowOf(Looper.getMainLooper())
        // Reads FLAG_KEEP_SCREEN_ON from the activity window's flags.
        val screenOn = { host.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }
        assertFalse(screenOn())
        // Announces a firmware update expected to last 60000 ms.
        assertTrue(client.call("/hub/updatingFirmware", mapOf("expectedDuration" to 60_000)).has("result"))
        assertTrue(host.turnUntil(5_000, screenOn))
        // 50 s into the first 60 s.
        looper.idleFor(Duration.ofSeconds(50))
        // A later update restarts the time.
        client.call("/hub/updatingFirmware", mapOf("expectedDuration" to 60_000))
        // Lets the second call be handled before the clock moves again.
        host.turn(100)
        looper.idleFor(Duration.ofSeconds(50))
        // 100 s after the first call but only 50 s after the second, the screen is still on, so
        // the second call restarted the time.
        assertTrue(screenOn())
        looper.idleFor(Duration.ofSeconds(11))
        // At 61 s after the restart, the 60 s have passed and the flag is cleared.
        assertFalse(screenOn())
    }

    @Test
    fun linksLostMidwayAreReported() {
        // A BLE hub whose link drops during service discovery: the connect fails.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(StandInHubs.BLE_ADDRESS)).setGattConnectionInterceptor { gatt ->
            val app = shadowOf(gatt).gattCallback
            // Makes the hub service discoverable, so discovery reaches the wrapped callback.
            shadowOf(gatt).addDiscoverableService(BluetoothGattService(StandInHubs.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY))
            shadowOf(gatt).setGattCallback(object : BluetoothGattCallback() {
                override fun onConnectionStateChange(g: BluetoothGatt, s: Int, n: Int) = app.onConnectionStateChange(g, s, n)
                override fun onServicesDiscovered(g: BluetoothGatt, s: Int) =
                    app.onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
            })
            // Starts the link on the main looper after the interceptor returns.
            Handler(Looper.getMainLooper()).post { gatt.connect() }
        }
        val ble = mapOf("id" to "bluetooth-lowenergy|${StandInHubs.BLE_ADDRESS}", "name" to "hub", "type" to "bluetooth-lowenergy")
        val lost = client.call("/hub/connect", mapOf("device" to ble, "bleService" to standInBleService))
        // The connect is answered with error code 1.
        assertEquals(1, lost.path("error").path("code").asInt())

        // A classic hub that sends a full 1024-byte chunk and then fails: the chunk arrives and the
        // hub is disconnected.
        val classic = "bluetooth-classic|${StandInHubs.CLASSIC_ADDRESS}"
        val device = mapOf("id" to classic, "name" to "hub", "type" to "bluetooth-classic")
        assertTrue(client.call("/hub/connect", mapOf("device" to device)).has("result"))
        // Robolectric keeps the classic socket in a static field of ShadowBluetoothDevice, which
        // reflection reads.
        val socket = ReflectionHelpers.getStaticField<BluetoothSocket>(ShadowBluetoothDevice::class.java, "bluetoothSocket")
        // 1024 bytes of 7 are fed from another thread. join waits until they are written and
        // flushed.
        thread { shadowOf(socket).inputStreamFeeder.apply { write(ByteArray(1024) { 7 }); flush() } }.join()
        val chunk = client.waitFor(10_000, "the chunk") { it.path("method").asText() == "/hub/didReceiveMessage" }
        // The notification's Base64 message decodes to all 1024 bytes in one piece.
        assertEquals(1024, Base64.decode(chunk.path("params").path("message").asText(), Base64.DEFAULT).size)
        // A later message with the classic id as deviceId shows the hub was disconnected.
        client.waitFor(10_000, "$classic disconnected") { it.path("params").path("deviceId").asText() == classic }
    }

    @Test
    fun failedHubRequestsAnswerErrors() {
        // Sending to an id with no connection is answered with error code 1.
        val send = client.call("/hub/send", mapOf("id" to "usb|404", "message" to "AA=="))
        assertEquals(1, send.path("error").path("code").asInt())
        val detached = mapOf("id" to "usb|404", "name" to "gone", "type" to "usb")
        // Connecting to a USB device that isn't attached also answers code 1.
        assertEquals(1, client.call("/hub/connect", mapOf("device" to detached)).path("error").path("code").asInt())
        // A BLE hub can't be used without the service to talk to.
        val ble = mapOf("id" to "bluetooth-lowenergy|${StandInHubs.BLE_ADDRESS}", "name" to "hub",
                        "type" to "bluetooth-lowenergy")
        assertEquals(1, client.call("/hub/connect", mapOf("device" to ble)).path("error").path("code").asInt())
        // None of the failed requests leaves a connection behind.
        assertEquals(emptySet<String>(), client.ids())
    }
}
