// Stand-in for a 360° camera (a device, not rebuilt), used by Robolectric tests and the host stand-in.
// It attaches to Robolectric's Bluetooth shadows for one address and name, offers the camera's GATT
// service and answers each command by the protocol; every answer is built from its state and the request.
@file:Suppress("DEPRECATION")

package com.example.karooinsta360.host

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile.STATE_CONNECTED
import android.bluetooth.BluetoothProfile.STATE_DISCONNECTED
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.util.UUID

/** A camera at [address] called [name]; call [attach] once, then the app connects to it over GATT. */
class CameraStandIn(val address: String, val name: String) {
    /** Battery level in percent; a change while connected sends a battery update (0x2003). */
    var batteryLevel: Int = 80
        set(value) { field = value; sendBattery() }
    /** On the adapter (charging); a change while connected sends a battery update (0x2003). */
    var charging: Boolean = false
        set(value) { field = value; sendBattery() }
    /** Key of the app's mode table (0 = Video). */
    var videoSubMode: Long = 0
    /** Key of the app's format table. */
    var recordResolution: Long = 29
    /** False: the camera is away or off, and connection attempts fail. */
    var present: Boolean = true
    /** Non-null: start capture is refused with this status. */
    var startFailure: Int? = null
    var recording: Boolean = false
        private set
    private val connected: Boolean get() = linkUp && gatt?.let { !shadowOf(it).isClosed } == true
    /** Request codes received, in order. */
    val requests: List<Int> get() = received.toList()

    private val received = mutableListOf<Int>()
    private val main by lazy { Handler(Looper.getMainLooper()) }
    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    private var notifyChar: BluetoothGattCharacteristic? = null
    private var linkUp = false
    private var notifying = false
    private var startedAt = 0L
    private var rx = ByteArray(0)

    /** Registers with Robolectric's Bluetooth for [address]: each connectGatt to it reaches this camera. */
    fun attach(context: Context) {
        val device = context.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { g -> onConnect(g) }
    }

    /** The rider stops recording on the camera itself. */
    fun stopOnCamera() {
        if (recording) stop()
    }

    /** The camera drops the BLE link. */
    fun dropConnection() {
        val g = gatt ?: return
        shadowOf(g).notifyDisconnection(address)
        forget()
    }

    private fun onConnect(g: BluetoothGatt) {
        val shadow = shadowOf(g)
        val appCallback = shadow.gattCallback
        if (!present) {
            main.postDelayed({ appCallback.onConnectionStateChange(g, 133, STATE_DISCONNECTED) }, 1000)
            return
        }
        val write = BluetoothGattCharacteristic(WRITE_UUID, PROPERTY_WRITE or PROPERTY_WRITE_NO_RESPONSE, PERMISSION_WRITE)
        val notify = BluetoothGattCharacteristic(NOTIFY_UUID, PROPERTY_NOTIFY, 0)
        notify.addDescriptor(BluetoothGattDescriptor(CCCD_UUID, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
        val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(write)
        service.addCharacteristic(notify)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(notify)
        gatt = g; app = appCallback; notifyChar = notify; linkUp = false; notifying = false; rx = ByteArray(0)
        shadow.setGattCallback(Link(appCallback))
        main.post { if (gatt === g) shadow.notifyConnection(address) }
    }

    private fun forget() {
        gatt = null; app = null; notifyChar = null; linkUp = false; notifying = false
    }

    /** Sits between the shadow and the app's callback: forwards everything, and reads the app's writes. */
    private inner class Link(private val a: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (g === gatt) { if (newState == STATE_CONNECTED) linkUp = true else forget() }
            a.onConnectionStateChange(g, status, newState)
        }
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = a.onServicesDiscovered(g, status)
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = a.onMtuChanged(g, mtu, status)
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            if (g === gatt && d.uuid == CCCD_UUID && d.characteristic?.uuid == NOTIFY_UUID) {
                val v = d.value ?: shadowOf(g).latestWrittenBytes
                notifying = v == null || v.isEmpty() || v[0].toInt() and 1 != 0
            }
            a.onDescriptorWrite(g, d, status)
        }
        override fun onCharacteristicWrite(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
            a.onCharacteristicWrite(g, ch, status)
            if (g === gatt && ch.uuid == WRITE_UUID) (ch.value ?: shadowOf(g).latestWrittenBytes)?.let { receive(it) }
        }
        override fun onCharacteristicRead(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) =
            a.onCharacteristicRead(g, ch, status)
        override fun onCharacteristicRead(g: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
            a.onCharacteristicRead(g, ch, value, status)
        override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic) = a.onCharacteristicChanged(g, ch)
        override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray) =
            a.onCharacteristicChanged(g, ch, value)
    }

    /** Joins the app's writes by the length prefix and handles each whole packet. */
    private fun receive(bytes: ByteArray) {
        rx += bytes
        while (rx.size >= 4) {
            val len = le(rx, 0, 4).toInt()
            if (len < HEADER || len > 1 shl 20) { rx = ByteArray(0); return }
            if (rx.size < len) return
            val p = rx.copyOfRange(0, len)
            rx = rx.copyOfRange(len, rx.size)
            if (p[4].toInt() == COMMAND) handle(le(p, 7, 2).toInt(), le(p, 10, 3).toInt(), p.copyOfRange(HEADER, len))
        }
    }

    private fun handle(code: Int, seq: Int, body: ByteArray) {
        received += code
        val asked = varints(body, 1)
        when (code) {
            4 -> {
                val failure = startFailure
                when {
                    failure != null -> reply(seq, failure)
                    recording -> reply(seq, 400)
                    else -> {
                        recording = true; startedAt = SystemClock.elapsedRealtime()
                        reply(seq, 200)
                        send(packet(COMMAND, 0x2010, 0, captureStatus()))
                    }
                }
            }
            5 -> if (recording) { reply(seq, 200); stop() } else reply(seq, 400)
            8 -> reply(seq, 200, message(2, asked.fold(ByteArray(0)) { acc, t ->
                acc + when (t) { 11L -> message(11, battery()); 41L -> varint(41, videoSubMode); else -> ByteArray(0) }
            }))
            10 -> reply(seq, 200, message(2, if (31L in asked) varint(31, recordResolution) else ByteArray(0)))
            15 -> reply(seq, 200, message(1, captureStatus()))
            0x27 -> reply(seq, 200, varint(1, 0))
            else -> reply(seq, 500)
        }
    }

    private fun stop() {
        recording = false
        send(packet(COMMAND, 0x2009, 0, varint(1, 0)))
    }

    private fun sendBattery() = send(packet(COMMAND, 0x2003, 0, message(1, battery())))

    private fun battery() = varint(1, if (charging) 1 else 0) + varint(2, batteryLevel.toLong()) + varint(3, 100)

    private fun captureStatus(): ByteArray {
        val seconds = if (recording) (SystemClock.elapsedRealtime() - startedAt) / 1000 else 0
        return varint(1, if (recording) 1 else 0) + varint(2, seconds)
    }

    private fun reply(seq: Int, status: Int, body: ByteArray = ByteArray(0)) = send(packet(COMMAND, status, seq, body))

    /** Sends [p] as notification chunks of at most [MAX_CHUNK] bytes, posted to the main looper. */
    private fun send(p: ByteArray) {
        val g = gatt ?: return
        val a = app ?: return
        val ch = notifyChar ?: return
        if (!connected || !notifying) return
        for (i in p.indices step MAX_CHUNK) {
            val chunk = p.copyOfRange(i, minOf(p.size, i + MAX_CHUNK))
            main.post {
                if (gatt === g && linkUp) { ch.value = chunk; a.onCharacteristicChanged(g, ch, chunk) }
            }
        }
    }

    private companion object {
        const val HEADER = 16
        const val COMMAND = 4
        const val MAX_CHUNK = 20
        val SERVICE_UUID: UUID = uuid(0xbe80)
        val WRITE_UUID: UUID = uuid(0xbe81)
        val NOTIFY_UUID: UUID = uuid(0xbe82)
        val CCCD_UUID: UUID = uuid(0x2902)

        fun uuid(short: Int): UUID = UUID.fromString("0000%04x-0000-1000-8000-00805f9b34fb".format(short))

        fun packet(type: Int, code: Int, seq: Int, body: ByteArray): ByteArray {
            val p = ByteArray(HEADER + body.size)
            putLe(p, 0, 4, p.size.toLong()); p[4] = type.toByte(); putLe(p, 7, 2, code.toLong())
            p[9] = 2; putLe(p, 10, 3, seq.toLong()); p[13] = 0x80.toByte()
            body.copyInto(p, HEADER)
            return p
        }

        fun le(b: ByteArray, at: Int, n: Int): Long = (0 until n).fold(0L) { v, i -> v or ((b[at + i].toLong() and 0xff) shl (8 * i)) }
        fun putLe(b: ByteArray, at: Int, n: Int, v: Long) { for (i in 0 until n) b[at + i] = (v ushr (8 * i)).toByte() }

        fun rawVarint(v: Long): ByteArray = ByteArrayOutputStream().apply {
            var x = v
            while (x and 0x7fL.inv() != 0L) { write(((x and 0x7f) or 0x80).toInt()); x = x ushr 7 }
            write(x.toInt())
        }.toByteArray()

        /** Varint field, left out when 0 (proto3). */
        fun varint(n: Int, v: Long): ByteArray = if (v == 0L) ByteArray(0) else rawVarint((n shl 3).toLong()) + rawVarint(v)
        fun message(n: Int, body: ByteArray): ByteArray = rawVarint(((n shl 3) or 2).toLong()) + rawVarint(body.size.toLong()) + body

        /** Values of varint field [n] in [b], packed or not; other fields are skipped. */
        fun varints(b: ByteArray, n: Int): List<Long> {
            val out = mutableListOf<Long>()
            var i = 0
            fun next(): Long { var v = 0L; var s = 0; while (i < b.size) { val x = b[i++].toLong(); v = v or ((x and 0x7f) shl s); s += 7; if (x and 0x80 == 0L) break }; return v }
            while (i < b.size) {
                val key = next()
                when ((key and 7).toInt()) {
                    0 -> next().let { if ((key ushr 3).toInt() == n) out += it }
                    1 -> i += 8
                    5 -> i += 4
                    2 -> {
                        val len = next().toInt()
                        val end = minOf(b.size, i + len)
                        if ((key ushr 3).toInt() == n) while (i < end) out += next()
                        i = end
                    }
                    else -> return out
                }
            }
            return out
        }
    }
}
