/*
 * Opens and runs a Bluetooth Classic link to the device at the given address and moves bytes
 * between it and BaseConnection. open first pairs the device if it is not bonded, waiting for the
 * bond broadcast, and then calls openSocket. openSocket starts a ConnectThread, arms a 10-second
 * watchdog Timer and spends one of the retries shared by every attempt of this object. When the
 * socket connects, socketConnected starts a ConnectedThread that delivers messages to
 * handleIncoming, and the open callback receives this connection; each failure path gives it null.
 * send and isOpen go through the ConnectedThread, and close stops it before calling
 * handleOnDisconnected.
 */
package com.alnolin.flipper.flipperandroid.connectionmanager.connections

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import com.alnolin.flipper.flipperandroid.FlipperLogger
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCRequestHubConnectParams
import com.alnolin.flipper.flipperandroid.connectionmanager.connections.common.BaseConnection
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Bluetooth Classic connection over an RFCOMM socket
 */
public class BluetoothConnection(context: Context, params: RPCRequestHubConnectParams, address: String)
    : BaseConnection(context, params, address) {

    val adapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    /**
     * Set by open; invoked with this connection on success or with null on failure, from whichever
     * thread reached that outcome (the connect thread, the Timer thread, a coroutine or the
     * caller).
     */
    private var callback: ((BaseConnection?) -> Unit)? = null
    private var connectThread: ConnectThread? = null
    private var timer: Timer? = null
    private var connectedThread: ConnectedThread? = null
    /**
     * Reset by each openSocket and set as soon as a connect returns; the watchdog reads it to tell
     * a stuck attempt from one that already finished.
     */
    private var socketConnected = false
    /**
     * Attempts left, counting the first connect and every retry alike; openSocket decrements it
     * and reports failure once it reaches zero.
     */
    private var retries = 3

    /**
     * Listens for pairing progress while open waits on createBond; the extras are read on the
     * broadcast thread and the decision runs in an IO coroutine.
     */
    private val bondStateChangedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            // A missing extra reads as -1, which matches no bond state, so none of the branches
            // below runs.
            val previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1)
            val bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)

            FlipperLogger.d(TAG, "onReceive main:" + (Looper.myLooper() == Looper.getMainLooper()).toString() + " " + intent.action)

            GlobalScope.launch(Dispatchers.IO) {

                when (intent.action) {
                    BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                        val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)

                        // Only the BONDING to BONDED change opens a socket. BONDING to NONE of this
                        // device means pairing failed, and any other change is ignored.
                        if (bondState == BluetoothDevice.BOND_BONDING) {
                            //we are bonding
                            FlipperLogger.d(TAG, "bondDevice started for [" + device?.address + "]")
                        } else if (bondState == BluetoothDevice.BOND_BONDED && previousBondState == BluetoothDevice.BOND_BONDING) {
                            //we are created a bond
                            device?.let {
                                // Bond broadcasts arrive for every device, so only the address
                                // given to the constructor goes on to connect.
                                if (it.address == address) {
                                    // Unregistering before openSocket keeps a later bond change of
                                    // this device from starting a second chain of attempts.
                                    context.unregisterReceiver(this@BluetoothConnection.bondStateChangedReceiver)
                                    openSocket(it)
                                }
                            }
                        } else if (bondState == BluetoothDevice.BOND_NONE && previousBondState == BluetoothDevice.BOND_BONDING && device?.address == address) {
                            // bondFailed is run on the main thread, so in this case the open
                            // callback gets null there.
                            GlobalScope.launch(Dispatchers.Main) {
                                bondFailed(context)
                            }
                        }
                    }
                }

            }

        }
    }

    /**
     * Unregistering throws IllegalArgumentException when the receiver is no longer registered;
     * that is logged and the failure is still reported.
     */
    fun bondFailed(context: Context) {
        FlipperLogger.d(TAG, "Bond failed")
        try {
            context.unregisterReceiver(bondStateChangedReceiver)
        } catch (e: IllegalArgumentException) {
            FlipperLogger.w(TAG, e)
        }
        connectionFailed()
    }

    private fun connectionFailed() {
        FlipperLogger.w(TAG, "Connection failed")
        callback?.invoke(null)
    }

    /**
     * Requires a reader thread that is still alive and a socket that reports connected; before a
     * successful connect, or after close clears connectedThread, this is false.
     */
    public override fun isOpen(): Boolean {
        val ct = connectedThread
        return ct != null && ct.isAlive && connectedThread?.isConnected() == true
    }

    /**
     * Makes one blocking connect attempt off the caller's thread; on success it hands the socket
     * to socketConnected, and on failure it chains the next attempt through openSocket.
     */
    internal inner class ConnectThread(private val device: BluetoothDevice) : Thread() {

        /**
         * The socket is created on first access from run or cancel, not when the thread is
         * constructed.
         */
        private val mmSocket: BluetoothSocket? by lazy(LazyThreadSafetyMode.NONE) {
            // RFCOMM socket using the Serial Port Profile service UUID
            device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        }

        /**
         * Set by cancel(): the watchdog that cancels an attempt starts the retry itself.
         */
        @Volatile
        private var cancelled = false

        /**
         * Each path through the loop body ends in a break, so the body runs exactly once.
         */
        public override fun run() {
            try {
                while (true) { // NOSONAR
                    try {
                        mmSocket?.connect()
                        // The connect succeeded, so the watchdog is stopped before the socket is
                        // handed on.
                        timer?.cancel()
                        socketConnected(mmSocket)
                        break
                    } catch (connectException: IOException) {
                        FlipperLogger.e(TAG, "Could not connect the client socket")
                        // Without this break, a cancelled attempt and the watchdog that cancelled
                        // it would each start a new attempt.
                        if (cancelled) {
                            break
                        }
                        timer?.cancel()
                        try {
                            mmSocket?.close()
                        } catch (e: IOException) {
                            FlipperLogger.e(TAG, "Could not close socket after failed connection attempt")
                        }
                        // The retry of an attempt that failed by itself starts from this thread.
                        // When no retries are left, openSocket reports failure and returns.
                        openSocket(device)
                    }
                    break
                }
            } catch (e: InterruptedException) {
                FlipperLogger.e(TAG, "Stopping ConnectThread (Interrupted)")
            }

        }

        /**
         * Closing the socket makes a blocked connect throw IOException, and run then finds
         * cancelled set and stops.
         */
        public fun cancel() {
            cancelled = true
            try {
                mmSocket?.close()
            } catch (e: IOException) {
                FlipperLogger.e(TAG, "Could not close the client socket")
            }

        }
    }

    /**
     * With retries at 3, attempts run at 3, 2 and 1; the fourth call sees 0 and reports failure
     * instead of trying again.
     */
    private fun openSocket(device: BluetoothDevice) {
        if (retries <= 0) {
            FlipperLogger.d(TAG, "Reached maximum number of retries!")
            connectionFailed()
            return
        }
        retries--
        connectThread = ConnectThread(device)
        // Cleared so the new watchdog does not see the success of an earlier attempt.
        socketConnected = false
        // A cancelled Timer cannot be scheduled again, so any previous watchdog is stopped and a
        // new Timer is made. It is armed before the attempt starts, which stops it once done.
        timer?.cancel()
        timer = Timer()
        // The task runs on the Timer's own thread after 10,000 ms unless run or socketConnected
        // stopped the Timer first.
        timer?.schedule(object : TimerTask() {
            public override fun run() {
                FlipperLogger.d(TAG, "Connection not established after 10 seconds $socketConnected ${connectThread?.isAlive}")
                checkConnectThread(device)
            }
        }, (10 * 1000).toLong())
        connectThread?.start()
    }

    /**
     * Only a thread that is still alive and has not connected counts as stuck. cancel sets its
     * flag and closes the socket, interrupt signals the thread, and the new attempt uses up
     * another retry.
     */
    private fun checkConnectThread(device: BluetoothDevice) {
        if (!socketConnected && connectThread?.isAlive == true) {
            connectThread?.cancel()
            connectThread?.interrupt()
            openSocket(device)
        }
    }

    /**
     * A bonded device goes straight to openSocket. Otherwise the receiver is registered before
     * createBond so that no bond change is missed, and if createBond refuses, the callback gets
     * null at once and no socket is tried.
     */
    override fun open(context: Context, options: Any, callback: (BaseConnection?) -> Unit) {
        val device = adapter.getRemoteDevice(address)
        FlipperLogger.d(TAG, "Connecting to device " + device.name + "(" + device.address + ") with bondState " + device.bondState)

        this.callback = callback
        FlipperLogger.d(TAG, "Opening connection to device with bond state: " + device.bondState)
        if (device.bondState == BluetoothDevice.BOND_BONDED) {
            FlipperLogger.d(TAG, "Opening socket to bonded device")
            openSocket(device)
        } else {
            context.registerReceiver(bondStateChangedReceiver, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
            if (!device.createBond()) {
                FlipperLogger.e(TAG, "Can't start create bond")
                context.unregisterReceiver(bondStateChangedReceiver)
                callback(null)
            }
        }
    }

    /**
     * Closing the socket through cancel also ends a blocked read in the reader thread, and that
     * thread's read error calls close as well.
     */
    override fun close() {
        FlipperLogger.d(TAG, "Closing BTC connection.")
        connectedThread?.cancel()
        connectedThread?.interrupt()
        connectedThread = null
        handleOnDisconnected()
    }

    /**
     * The callback gets the number of bytes written: the message size, or 0 on a write error. With
     * no reader thread, the !! throws, which is caught here and also gives 0.
     */
    public override fun send(message: ByteArray, callback: (Int) -> Unit) {
        try {
            callback(connectedThread!!.write(message))
        } catch (e: Exception) {
            FlipperLogger.e(TAG, "Error occurred when sending data", e)
            callback(0)
        }

    }

    /**
     * The flag is set first so a watchdog firing now leaves this attempt alone, and the reader
     * thread is started before success is reported.
     */
    private fun socketConnected(socket: BluetoothSocket?) {
        socketConnected = true
        FlipperLogger.d(TAG, "socketConnected connected" + socket?.isConnected)
        if (socket == null) {
            FlipperLogger.e(TAG, "Socket is null")
            connectionFailed()
            return
        }
        if (!socket.isConnected) {
            FlipperLogger.e(TAG, "Socket is not connected")
            connectionFailed()
            return
        }
        connectedThread = ConnectedThread(socket, this)
        connectedThread?.start()

        callback?.invoke(this)
    }

    /**
     * Owns the connected socket: run reads messages, write sends, cancel closes and isConnected
     * reports the socket state.
     */
    private inner class ConnectedThread(private val mmSocket: BluetoothSocket, private val connection: BluetoothConnection) : Thread() {
        private val mmInStream: InputStream = mmSocket.inputStream
        private val mmOutStream: OutputStream = mmSocket.outputStream
        /**
         * Its 1024-byte size is the chunk length that run uses to decide whether a message
         * continues into the next read.
         */
        private val mmBuffer: ByteArray = ByteArray(1024)

        override fun run() {
            var numBytes: Int
            while (true) {
                numBytes = try {
                    do {
                        // A result of -1 means end of stream, so the loop keeps reading until data
                        // arrives or a read throws.
                        numBytes = mmInStream.read(mmBuffer)
                    } while (numBytes == -1) // NOSONAR
                    numBytes
                } catch (e: IOException) {
                    // A read error, such as the one caused by cancel closing the socket, ends the
                    // reader and closes the connection.
                    close()
                    break
                }
                val buffer = ByteArrayOutputStream()
                buffer.write(mmBuffer, 0, numBytes)
                // A full 1024-byte read whose last byte is not 0x00 is taken as part of a longer
                // message. For example, 1500 bytes arriving as 1024 and then 476 are delivered
                // together as one 1500-byte array. A read error or end of stream ends the message
                // with what has arrived; the next read meets it again.
                while (numBytes == mmBuffer.size && mmBuffer[mmBuffer.size - 1] != 0x00.toByte()) { // NOSONAR
                    numBytes = try {
                        mmInStream.read(mmBuffer)
                    } catch (e: IOException) {
                        -1
                    }
                    if (numBytes < 0) {
                        break
                    }
                    buffer.write(mmBuffer, 0, numBytes)
                }
                buffer.flush()
                // Each assembled message reaches BaseConnection on this reader thread.
                connection.handleIncoming(buffer.toByteArray())
            }
        }


        /**
         * Returns bytes.size when the stream accepted the whole array, or 0 when it threw
         * IOException.
         */
        public fun write(bytes: ByteArray): Int {
            var ret = 0
            try {
                mmOutStream.write(bytes)
                ret = bytes.size
            } catch (e: IOException) {
                FlipperLogger.e(TAG, "Could not close the connect socket")
            }

            return ret
        }

        public fun cancel() {
            try {
                mmSocket.close()
            } catch (e: IOException) {
                FlipperLogger.e(TAG, "Could not close the connect socket")
            }

        }

        public fun isConnected(): Boolean {
            return mmSocket.isConnected

        }
    }

    companion object {
        private val TAG = "BluetoothConnection"
    }
}
