package com.alnolin.flipper.flipperandroid.connectionmanager.connections.common.usbserial

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbRequest
import android.os.Build
import com.alnolin.flipper.flipperandroid.FlipperLogger
import java.io.IOException
import java.nio.ByteBuffer
import kotlin.concurrent.thread

/**
 * USB CDC-ACM serial driver over a UsbDeviceConnection, at 115200 baud 8N1 with DTR and RTS set.
 * The data interface is the first CDC data interface with a bulk IN and a bulk OUT endpoint, or
 * else the first interface of any class that has both; the control interface is the first CDC
 * communication interface, when there is one.
 */
class UsbSerialDevice private constructor(
    private val device: UsbDevice,
    private val connection: UsbDeviceConnection
) {
    private var controlInterface: UsbInterface? = null
    private var dataInterface: UsbInterface? = null
    private var inEndpoint: UsbEndpoint? = null
    private var outEndpoint: UsbEndpoint? = null

    @Volatile
    private var opened = false
    @Volatile
    private var reading = false
    private var inRequest: UsbRequest? = null
    private var readThread: Thread? = null

    /**
     * True from a successful open until close.
     */
    val isOpen: Boolean
        get() = opened

    /**
     * Claims the interfaces, then sets line coding and the control lines. Returns false, with
     * nothing claimed, when the device has no bulk IN/OUT pair or the data interface can't be
     * claimed. A failing control request is only logged: open still succeeds.
     */
    fun open(): Boolean {
        if (opened) {
            return true
        }
        val interfaces = (0 until device.interfaceCount).map { device.getInterface(it) }
        val data = interfaces.firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA && hasBulkPair(it) }
            ?: interfaces.firstOrNull { hasBulkPair(it) }
        if (data == null) {
            FlipperLogger.e(TAG, "No bulk IN/OUT endpoints on ${device.deviceName}")
            return false
        }
        val control = interfaces.firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_COMM && it.id != data.id }

        if (control != null && !connection.claimInterface(control, true)) {
            FlipperLogger.w(TAG, "Could not claim control interface ${control.id}")
        }
        if (!connection.claimInterface(data, true)) {
            FlipperLogger.e(TAG, "Could not claim data interface ${data.id}")
            control?.let { connection.releaseInterface(it) }
            return false
        }
        controlInterface = control
        dataInterface = data
        inEndpoint = bulkEndpoint(data, UsbConstants.USB_DIR_IN)
        outEndpoint = bulkEndpoint(data, UsbConstants.USB_DIR_OUT)

        // Requests go to the control interface, or to the data interface on devices without one.
        val requestIndex = (control ?: data).id
        val lineCoding = byteArrayOf(
            (BAUD_RATE and 0xff).toByte(),
            (BAUD_RATE shr 8 and 0xff).toByte(),
            (BAUD_RATE shr 16 and 0xff).toByte(),
            (BAUD_RATE shr 24 and 0xff).toByte(),
            0, // one stop bit
            0, // no parity
            8  // data bits
        )
        controlRequest(SET_LINE_CODING, 0, requestIndex, lineCoding)
        controlRequest(SET_CONTROL_LINE_STATE, CONTROL_DTR or CONTROL_RTS, requestIndex, null)

        opened = true
        return true
    }

    /**
     * Starts reading on a thread of its own, one request of one IN packet (maxPacketSize, at least
     * 1 byte) at a time; the bytes of each completed request go to the callback on that thread, in
     * arrival order. Call after open; a second call while reading is ignored. The UsbRequest is set
     * up before this returns, so data sent to the device right after arrives.
     */
    fun read(callback: (ByteArray) -> Unit) {
        val endpoint = inEndpoint
        if (!opened || endpoint == null) {
            FlipperLogger.e(TAG, "Read requested on a device that is not open")
            return
        }
        if (reading) {
            FlipperLogger.w(TAG, "Already reading")
            return
        }
        val request = UsbRequest()
        if (!request.initialize(connection, endpoint)) {
            FlipperLogger.e(TAG, "Could not initialize the read request")
            request.close()
            return
        }
        inRequest = request
        reading = true
        readThread = thread(name = "UsbSerialRead", isDaemon = true) { readLoop(request, endpoint, callback) }
    }

    private fun readLoop(request: UsbRequest, endpoint: UsbEndpoint, callback: (ByteArray) -> Unit) {
        // A request completes on any short packet; one smaller than a packet would overflow.
        val size = endpoint.maxPacketSize.coerceAtLeast(1)
        val buffer = ByteBuffer.allocate(size)
        try {
            while (reading) {
                buffer.clear()
                val queued = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    request.queue(buffer)
                } else {
                    @Suppress("DEPRECATION")
                    request.queue(buffer, size)
                }
                if (!queued || connection.requestWait() == null || !reading) {
                    break
                }
                if (buffer.position() > 0) {
                    callback(buffer.array().copyOf(buffer.position()))
                }
            }
        } catch (e: Exception) {
            // requestWait throws once the request is closed under it; a failing callback ends
            // reading too.
            if (reading) {
                FlipperLogger.e(TAG, "Serial read failed", e)
            }
        }
    }

    /**
     * Sends all of data on the bulk OUT endpoint, in pieces of at most MAX_WRITE_BYTES. Throws
     * IOException when the device is not open or a transfer fails; pieces sent before a failure
     * stay sent.
     */
    @Throws(IOException::class)
    fun write(data: ByteArray) {
        val endpoint = outEndpoint
        if (!opened || endpoint == null) {
            throw IOException("Serial device is not open")
        }
        var offset = 0
        while (offset < data.size) {
            val length = minOf(data.size - offset, MAX_WRITE_BYTES)
            val sent = connection.bulkTransfer(endpoint, data, offset, length, WRITE_TIMEOUT_MS)
            if (sent <= 0) {
                throw IOException("Serial write failed after $offset of ${data.size} bytes")
            }
            offset += sent
        }
    }

    /**
     * Stops reading, releases the interfaces and closes the connection. When the pending request
     * can be cancelled, the read thread is given up to STOP_WAIT_MS to leave requestWait before the
     * request is closed; closing it ends a read that can't be cancelled.
     */
    fun close() {
        opened = false
        reading = false
        inRequest?.let { request ->
            if (request.cancel()) {
                readThread?.join(STOP_WAIT_MS)
            }
            request.close()
        }
        inRequest = null
        readThread = null
        dataInterface?.let { connection.releaseInterface(it) }
        controlInterface?.let { connection.releaseInterface(it) }
        dataInterface = null
        controlInterface = null
        inEndpoint = null
        outEndpoint = null
        connection.close()
    }

    private fun hasBulkPair(usbInterface: UsbInterface): Boolean =
        bulkEndpoint(usbInterface, UsbConstants.USB_DIR_IN) != null &&
            bulkEndpoint(usbInterface, UsbConstants.USB_DIR_OUT) != null

    private fun bulkEndpoint(usbInterface: UsbInterface, direction: Int): UsbEndpoint? =
        (0 until usbInterface.endpointCount).map { usbInterface.getEndpoint(it) }.firstOrNull {
            it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == direction
        }

    private fun controlRequest(request: Int, value: Int, index: Int, data: ByteArray?) {
        val result = connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, request, value, index, data, data?.size ?: 0, CONTROL_TIMEOUT_MS)
        if (result < 0) {
            FlipperLogger.w(TAG, "Control request 0x${Integer.toHexString(request)} failed ($result)")
        }
    }

    companion object {
        private const val TAG = "UsbSerialDevice"

        private const val BAUD_RATE = 115200
        /** Host to device, class request, to an interface. */
        private const val REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21
        private const val SET_LINE_CODING = 0x20
        private const val SET_CONTROL_LINE_STATE = 0x22
        private const val CONTROL_DTR = 0x01
        private const val CONTROL_RTS = 0x02

        private const val CONTROL_TIMEOUT_MS = 1000
        private const val WRITE_TIMEOUT_MS = 2000
        /** Largest bulk transfer Android accepts before API 28. */
        private const val MAX_WRITE_BYTES = 16384
        private const val STOP_WAIT_MS = 200L

        /**
         * Wraps an opened connection; nothing is claimed until open().
         */
        fun createUsbSerialDevice(device: UsbDevice, connection: UsbDeviceConnection): UsbSerialDevice {
            return UsbSerialDevice(device, connection)
        }
    }
}
