/*
 * The GATT client of one camera. It connects by address, finds the camera's service, enables
 * notifications and asks for a larger MTU, then reports the connection. Commands are framed with
 * an increasing sequence and written one at a time; each sequence remembers its request code, so
 * a response (which carries only the sequence) is reported with the request it answers.
 * Notification chunks are joined by the packet's length prefix. Every listener call runs on the
 * main looper.
 */
package com.example.karooinsta360

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.util.UUID

@SuppressLint("MissingPermission")
class Insta360BleClient(
    private val context: Context,
    private val address: String,
    private val listener: Listener,
) {
    interface Listener {
        fun onConnected()
        fun onDisconnected()
        fun onCommandResponse(responseCode: Int, requestCode: Int, sequence: Int, payload: ByteArray)
        fun onNotification(notificationCode: Int, payload: ByteArray)
        fun onError(message: String)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var gatt: BluetoothGatt? = null
    private var commandChar: BluetoothGattCharacteristic? = null
    private var closed = false
    private var ready = false
    private var nextSequence = 1
    /** Request code of each sequence sent and not yet answered. */
    private val requests = HashMap<Int, Int>()
    /** Callbacks of commands whose answer their caller waits for. */
    private val answers = HashMap<Int, (Int) -> Unit>()
    private val writes = ArrayDeque<ByteArray>()
    private var writing = false
    private val incoming = ByteArrayOutputStream()

    fun connect() {
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
            ?: return listener.onError("Brak Bluetooth")
        try {
            gatt = adapter.getRemoteDevice(address).connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
            // With Bluetooth off there is no link to wait for: end this client as a failed attempt does.
            if (gatt == null) listener.onDisconnected()
        } catch (e: RuntimeException) {
            listener.onError("connectGatt failed: ${e.message}")
        }
    }

    /** Closes the link; no listener call follows. */
    fun disconnect() {
        if (closed) return
        closed = true
        gatt?.let { it.disconnect(); it.close() }
        gatt = null
    }

    fun checkAuthorization() = send(CHECK_AUTHORIZATION, Proto.string(1, context.packageName))
    fun queryCaptureStatus() = send(GET_CAPTURE_STATUS)
    fun queryBatteryStatus() = send(GET_OPTIONS, Proto.bytes(1, Proto.varint(OPTION_BATTERY)))
    /** The mode probe: asks for the video sub-mode; returns the request's sequence. */
    fun queryVideoMode(): Int = send(GET_OPTIONS, Proto.bytes(1, Proto.varint(OPTION_VIDEO_SUB_MODE)))
    /** Asks for the record resolution of a capture [function]; returns the request's sequence. */
    fun queryRecordResolution(function: Int): Int =
        send(GET_PHOTOGRAPHY_OPTIONS, Proto.bytes(1, Proto.varint(OPTION_RECORD_RESOLUTION)) + Proto.field(2, function.toLong()))
    /** Starts recording in the camera's current mode; [onAnswer] gets the camera's status. */
    fun startCapture(onAnswer: (Int) -> Unit) = send(START_CAPTURE).also { answers[it] = onAnswer }
    fun stopCapture() = send(STOP_CAPTURE)

    private fun send(requestCode: Int, body: ByteArray = ByteArray(0)): Int {
        val sequence = nextSequence++
        requests[sequence] = requestCode
        val length = HEADER + body.size
        val packet = ByteArray(HEADER).also {
            putLe(it, 0, length, 4)
            it[4] = 0x04
            putLe(it, 7, requestCode, 2)
            it[9] = 0x02
            putLe(it, 10, sequence, 3)
            it[13] = 0x80.toByte()
        } + body
        writes.addLast(packet)
        writeNext()
        return sequence
    }

    private fun writeNext() {
        val gatt = gatt ?: return
        val characteristic = commandChar ?: return
        if (writing || !ready) return
        val packet = writes.removeFirstOrNull() ?: return
        writing = true
        characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        @Suppress("DEPRECATION")
        characteristic.value = packet
        @Suppress("DEPRECATION")
        if (!gatt.writeCharacteristic(characteristic)) {
            writing = false
            listener.onError("write failed (request ${getLe(packet, 7, 2)})")
        }
    }

    /** Joins notification chunks and reports each whole packet. */
    private fun receive(chunk: ByteArray) {
        incoming.write(chunk)
        while (true) {
            val buffer = incoming.toByteArray()
            if (buffer.size < 4) return
            val length = getLe(buffer, 0, 4)
            if (length < HEADER) {
                incoming.reset()
                return listener.onError("bad packet length $length")
            }
            if (buffer.size < length) return
            incoming.reset()
            incoming.write(buffer, length, buffer.size - length)
            handlePacket(buffer.copyOfRange(0, length))
        }
    }

    private fun handlePacket(packet: ByteArray) {
        // Keep-alive packets carry nothing.
        if (packet[4].toInt() == 0x05) return
        val code = getLe(packet, 7, 2)
        val body = packet.copyOfRange(HEADER, packet.size)
        if (code >= 0x2000) return listener.onNotification(code, body)
        val sequence = getLe(packet, 10, 3)
        val requestCode = requests.remove(sequence) ?: -1
        answers.remove(sequence)?.invoke(code)
        listener.onCommandResponse(code, requestCode, sequence, body)
    }

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) = onMain {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (!gatt.discoverServices()) fail(gatt, "discoverServices failed")
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A link that drops, or a connect attempt that fails (status 133), ends this client.
                closed = true
                gatt.close()
                listener.onDisconnected()
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = onMain {
            val service = gatt.getService(SERVICE)
            commandChar = service?.getCharacteristic(COMMAND)
            val notify = service?.getCharacteristic(NOTIFY)
            val descriptor = notify?.getDescriptor(CLIENT_CONFIG)
            if (commandChar == null || descriptor == null) return@onMain fail(gatt, "camera service not found")
            if (!gatt.setCharacteristicNotification(notify, true)) return@onMain fail(gatt, "notifications refused")
            @Suppress("DEPRECATION")
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            @Suppress("DEPRECATION")
            if (!gatt.writeDescriptor(descriptor)) fail(gatt, "descriptor write failed")
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) = onMain {
            if (status != BluetoothGatt.GATT_SUCCESS) return@onMain fail(gatt, "notifications not enabled ($status)")
            if (!gatt.requestMtu(MTU)) ready(gatt)
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = onMain { ready(gatt) }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) = onMain {
            writing = false
            if (status != BluetoothGatt.GATT_SUCCESS) listener.onError("write status $status")
            writeNext()
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            @Suppress("DEPRECATION")
            val value = characteristic.value?.copyOf() ?: return
            if (characteristic.uuid == NOTIFY) onMain { receive(value) }
        }
    }

    private fun ready(gatt: BluetoothGatt) {
        if (ready || closed || gatt !== this.gatt) return
        ready = true
        listener.onConnected()
        writeNext()
    }

    private fun fail(gatt: BluetoothGatt, message: String) {
        listener.onError(message)
        gatt.disconnect()
    }

    /** Runs [block] on the main looper, unless this client has been closed meanwhile. */
    private fun onMain(block: () -> Unit) {
        handler.post { if (!closed) block() }
    }

    /** Minimal protobuf writer for request bodies. */
    private object Proto {
        fun varint(value: Long): ByteArray {
            val out = ByteArrayOutputStream()
            var v = value
            while (v and 0x7FL.inv() != 0L) {
                out.write(((v and 0x7F) or 0x80).toInt())
                v = v ushr 7
            }
            out.write(v.toInt())
            return out.toByteArray()
        }
        fun field(number: Int, value: Long) = varint((number shl 3).toLong()) + varint(value)
        fun bytes(number: Int, value: ByteArray) = varint(((number shl 3) or 2).toLong()) + varint(value.size.toLong()) + value
        fun string(number: Int, value: String) = bytes(number, value.toByteArray(Charsets.UTF_8))
    }

    internal companion object {
        private val SERVICE: UUID = UUID.fromString("0000be80-0000-1000-8000-00805f9b34fb")
        private val COMMAND: UUID = UUID.fromString("0000be81-0000-1000-8000-00805f9b34fb")
        private val NOTIFY: UUID = UUID.fromString("0000be82-0000-1000-8000-00805f9b34fb")
        private val CLIENT_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private const val HEADER = 16
        private const val MTU = 517
        private const val START_CAPTURE = 4
        private const val STOP_CAPTURE = 5
        const val GET_OPTIONS = 8
        const val GET_PHOTOGRAPHY_OPTIONS = 10
        const val GET_CAPTURE_STATUS = 15
        const val CHECK_AUTHORIZATION = 0x27
        private const val OPTION_BATTERY = 11L
        private const val OPTION_RECORD_RESOLUTION = 31L
        private const val OPTION_VIDEO_SUB_MODE = 41L

        private fun putLe(bytes: ByteArray, offset: Int, value: Int, size: Int) {
            for (i in 0 until size) bytes[offset + i] = (value ushr (8 * i)).toByte()
        }
        private fun getLe(bytes: ByteArray, offset: Int, size: Int): Int =
            (0 until size).sumOf { (bytes[offset + it].toInt() and 0xFF) shl (8 * it) }
    }
}
