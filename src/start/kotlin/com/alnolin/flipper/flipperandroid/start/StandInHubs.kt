// A stand-in written for this project: one hub per connection type (BLE, Bluetooth classic, USB
// serial) on Robolectric's shadows, each echoing back what it is sent. AppStart and the tests use it.
package com.alnolin.flipper.flipperandroid.start

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic as Characteristic
import android.bluetooth.BluetoothGattDescriptor as Descriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants.USB_CLASS_CDC_DATA
import android.hardware.usb.UsbConstants.USB_CLASS_COMM
import android.hardware.usb.UsbConstants.USB_ENDPOINT_XFER_BULK
import android.hardware.usb.UsbConstants.USB_ENDPOINT_XFER_INT
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.location.LocationManager
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.util.ReflectionHelpers

/**
 * The hubs of one app start (install them before AppHost.start()), played by one daemon thread until
 * the next install. Robolectric's UsbRequest notices incoming data up to a second late.
 */
class StandInHubs private constructor() {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    /**
     * Work for the hubs thread: GATT connects and notification echoes are queued here, so they run
     * after the app's own call has returned and not inside it.
     */
    private val tasks = LinkedBlockingQueue<() -> Unit>()
    /**
     * Written by openDevice on the app's thread and read by the hubs thread.
     */
    @Volatile private var usb: UsbDeviceConnection? = null
    /**
     * The last connected RFCOMM socket seen by echoClassic; this field, discovering and announced
     * are used only on the hubs thread.
     */
    private var socket: BluetoothSocket? = null
    private var discovering = false
    /**
     * Time in ms of the last ACTION_FOUND broadcast, 0 before any.
     */
    private var announced = 0L

    private fun start() {
        shadowOf(adapter).setEnabled(true)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(true)

        val ble = adapter.getRemoteDevice(BLE_ADDRESS)
        shadowOf(ble).setName(BLE_NAME)
        // Two little-endian longs, least significant half first, give the UUID's 16 bytes in
        // reverse order.
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(SERVICE.leastSignificantBits).putLong(SERVICE.mostSignificantBits).array()
        // Advertises the service and manufacturer data (company 0x0397: 00 40).
        val advert = byteArrayOf(17, 0x07) + uuid + byteArrayOf(5, 0xFF.toByte(), 0x97.toByte(), 0x03, 0x00, 0x40)
        // Added to Robolectric's LE scanner with an RSSI of -50, so the app's scans can report the
        // BLE hub.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(ble, ScanRecord.parseFromBytes(advert), -50, 0))
        // When the app connects GATT, the service is set up on the new BluetoothGatt first, and
        // connect is then queued for the hubs thread.
        shadowOf(ble).setGattConnectionInterceptor { offerService(it); tasks.add { it.connect() } }

        val classic = adapter.getRemoteDevice(CLASSIC_ADDRESS)
        shadowOf(classic).setName(CLASSIC_NAME)
        // The classic hub is bonded and listed among the bonded devices, so the app can see it
        // without a discovery.
        shadowOf(classic).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(adapter).setBondedDevices(setOf(classic))

        // The app's UsbManager, noting the connection it opens.
        val usbManager = object : UsbManager(app, null) {
            // Keeps whatever connection super returns, null included, for the loop to pump.
            override fun openDevice(device: UsbDevice) = super.openDevice(device).also { usb = it }
        }
        shadowOf(app).setSystemService(Context.USB_SERVICE, usbManager)
        shadowOf(usbManager).addOrUpdateUsbDevice(usbDevice(), true)

        thread(name = "StandInHubs", isDaemon = true) {
            // The loop ends once install has made another instance current. Each pass waits up to
            // 5 ms for a task, then announces the classic hub, echoes its socket and echoes USB;
            // runCatching keeps one failing step from ending the thread.
            while (current === this) {
                tasks.poll(5, TimeUnit.MILLISECONDS)?.let { runCatching(it) }
                runCatching { announceClassic(classic) }
                runCatching { echoClassic() }
                // Whatever the app wrote out on the USB connection is fed straight back as
                // incoming data.
                runCatching { usb?.let { pump(shadowOf(it).outgoingDataStream, shadowOf(it)::writeIncomingData) } }
            }
        }
    }

    /** Offered when the app connects: a write to TRANSMIT comes back as a RECEIVE notification. */
    private fun offerService(gatt: BluetoothGatt) {
        val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val rx = Characteristic(RECEIVE, Characteristic.PROPERTY_NOTIFY, 0)
        rx.addDescriptor(Descriptor(CCCD, Descriptor.PERMISSION_WRITE))
        service.addCharacteristic(rx)
        service.addCharacteristic(Characteristic(TRANSMIT, Characteristic.PROPERTY_WRITE, 0))
        val shadow = shadowOf(gatt)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(rx)
        // The app's own callback; the wrapper below forwards the listed events to it.
        val to = shadow.gattCallback
        // Callbacks not overridden here fall to BluetoothGattCallback's empty defaults, so the app
        // receives only these.
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, s: Int, n: Int) =
                to.onConnectionStateChange(g, s, n)
            override fun onServicesDiscovered(g: BluetoothGatt, s: Int) = to.onServicesDiscovered(g, s)
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, s: Int) = to.onMtuChanged(g, mtu, s)
            override fun onDescriptorWrite(g: BluetoothGatt, d: Descriptor, s: Int) = to.onDescriptorWrite(g, d, s)
            @Suppress("DEPRECATION")
            override fun onCharacteristicWrite(g: BluetoothGatt, c: Characteristic, s: Int) {
                // Copied before the app's callback runs, so a change it makes to c.value does not
                // alter the echo.
                val echo = c.value.copyOf()
                to.onCharacteristicWrite(g, c, s)
                // As a device: notifications only once the app has turned them on.
                val on = rx.getDescriptor(CCCD).value.contentEquals(Descriptor.ENABLE_NOTIFICATION_VALUE)
                if (on) tasks.add { to.onCharacteristicChanged(g, rx, echo) }
            }
        })
    }

    /** Robolectric's discovery finds nothing: a running discovery finds the classic hub, every 2 s. */
    private fun announceClassic(classic: BluetoothDevice) {
        val now = adapter.isDiscovering
        // Announces as soon as a discovery begins, then every 2000 ms while it lasts. Example: a
        // discovery starting at t is announced at t and again on the first pass after t+2000. Once
        // it stops, discovering becomes false, so the next discovery is announced at once.
        if (now && (!discovering || System.currentTimeMillis() - announced > 2000)) {
            app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, classic)
                .putExtra(BluetoothDevice.EXTRA_RSSI, (-60).toShort()))
            announced = System.currentTimeMillis()
        }
        discovering = now
    }

    /** Robolectric hands out one RFCOMM socket: once the app closed it, a new one is made. */
    private fun echoClassic() {
        val s = ReflectionHelpers.getStaticField<BluetoothSocket?>(ShadowBluetoothDevice::class.java, "bluetoothSocket")
            ?: return
        if (s.isConnected) {
            socket = s
            // While the socket is connected, bytes the app wrote to it come back on its input
            // stream; flush makes them readable at once.
            pump(shadowOf(s).outputStreamSink) { shadowOf(s).inputStreamFeeder.apply { write(it); flush() } }
        } else if (s === socket) {
            ShadowBluetoothDevice.reset()
        }
    }

    private fun pump(from: InputStream, to: (ByteArray) -> Unit) {
        // Reads only what is already available, so a pass never blocks the loop, and nothing is
        // passed on when no bytes are waiting.
        val bytes = ByteArray(from.available())
        // read may return fewer bytes than available, so the array is cut to the count actually
        // read.
        if (bytes.isNotEmpty()) to(bytes.copyOf(from.read(bytes)))
    }

    /** A CDC hub; its IN packets are one byte, as the shadow completes a request only when full. */
    private fun usbDevice(): UsbDevice {
        // Interface 0 is the communication class with one interrupt endpoint; interface 1 is the
        // data class with two bulk endpoints.
        val comm = UsbInterface(0, 0, "comm", USB_CLASS_COMM, 2, 1)
        comm.setEndpoints(arrayOf(UsbEndpoint(0x83, USB_ENDPOINT_XFER_INT, 16, 10)))
        val data = UsbInterface(1, 0, "data", USB_CLASS_CDC_DATA, 0, 0)
        data.setEndpoints(arrayOf(UsbEndpoint(0x01, USB_ENDPOINT_XFER_BULK, 64, 0),
                                  UsbEndpoint(0x82, USB_ENDPOINT_XFER_BULK, 1, 0)))
        val config = UsbConfiguration(1, "cdc", 0, 50).apply { setInterfaces(arrayOf(comm, data)) }
        return UsbDevice.Builder(USB_PATH, 0x0694, 0x0009, 2, 0, 0, "Stand-in", USB_NAME, "1.0", arrayOf(config),
                                 "0001", false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() { override fun getSerial(p: String?) = "0001" })
    }

    companion object {
        const val BLE_ADDRESS = "C0:FF:EE:00:00:01"
        const val BLE_NAME = "Stand-in BLE hub"
        const val CLASSIC_ADDRESS = "C0:FF:EE:00:00:02"
        const val CLASSIC_NAME = "Stand-in classic hub"
        const val USB_PATH = "/dev/bus/usb/001/002"
        const val USB_NAME = "Stand-in USB hub"
        /**
         * Advertised and offered by the BLE hub; offerService uses TRANSMIT for the app's writes
         * and RECEIVE to send them back.
         */
        val SERVICE: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
        val TRANSMIT: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
        val RECEIVE: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
        private val CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /**
         * install sets this before start launches the thread, which must find itself current or it
         * exits at once; an earlier thread sees the change on its next pass and stops.
         */
        @Volatile private var current: StandInHubs? = null

        /** Sets up the hubs for the app about to start; those of an earlier start stop. */
        fun install() = StandInHubs().let { current = it; it.start() }
    }
}
