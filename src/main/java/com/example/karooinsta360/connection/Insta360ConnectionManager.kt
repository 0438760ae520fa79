/*
 * Keeps one BLE client per saved camera and the shared per-address camera state that the data
 * fields read: connection, recording (marked at once on a start, confirmed by the camera's own
 * word), battery, video settings, timed clips and short messages. ConnectDeviceListener feeds the
 * clients' callbacks into this state; the field taps arrive through RecordingToggleReceiver. A
 * status poll runs while a camera is connected, and a dropped camera is reconnected after a delay.
 * Everything here runs on the main looper.
 */
package com.example.karooinsta360.connection

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.example.karooinsta360.Insta360BleClient
import com.example.karooinsta360.PilotSettings
import com.example.karooinsta360.R
import com.example.karooinsta360.camera.ProfileStore
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.jvm.internal.Ref

/** True while [client] is the one registered for [address]; a replaced client must not touch the state. */
internal fun isCurrentClient(address: String, client: Ref.ObjectRef<Insta360BleClient>): Boolean =
    Insta360ConnectionManager.clients[address] === client.element

@SuppressLint("MissingPermission")
object Insta360ConnectionManager {
    private const val TAG = "Insta360ConnMgr"
    private const val POLL_MS = 5_000L
    private const val RETRY_MS = 3_000L
    internal const val WAKE_WINDOW_MS = 18_000L
    private const val MESSAGE_MS = 4_000L
    private const val NOTIFY_BATTERY = 0x2003
    private const val NOTIFY_CAPTURE_STOPPED = 0x2009
    private const val NOTIFY_CAPTURE_STATUS = 0x2010

    interface Listener {
        fun onCameraStateChanged(address: String)
    }

    /** The camera's video mode and format; either may be unknown. */
    data class VideoSettings(val mode: CaptureFormat.Mode?, val format: String?, val time: Long)

    data class Battery(val percent: Int, val charging: Boolean)

    /** Six charge bands, each with the colour of its recording stripe. */
    enum class BatteryBand(val fillColor: Int) {
        DEPLETED(R.color.battery_depleted),
        CRITICAL(R.color.battery_critical),
        LOW(R.color.battery_low),
        MEDIUM(R.color.battery_medium),
        HIGH(R.color.battery_high),
        FULL(R.color.battery_full),
    }

    data class CameraState(
        val address: String,
        val connected: Boolean,
        val recording: Boolean,
        val batteryPercent: Int?,
        val batteryBand: BatteryBand?,
    )

    /** What a wake request does once the camera has connected: a timed clip, plain recording, or nothing. */
    class WakeClip(val seconds: Int?, val record: Boolean)

    private class Clip(val endsAt: Long, val stop: Runnable)

    val handler = Handler(Looper.getMainLooper())
    internal val clients = HashMap<String, Insta360BleClient>()
    internal val connectedFlags = HashMap<String, Boolean>()
    internal var anyFrameReceived = false
    internal val videoSettings = HashMap<String, VideoSettings>()
    /** Sequence of each camera's pending mode probe. */
    internal val modeProbes = HashMap<String, Int>()
    /** Sequence of each camera's start-up resolution probe. */
    internal val presetProbes = HashMap<String, Int>()
    internal val modeDiagnostics = HashMap<String, String>()
    internal val resolutionDiagnostics = HashMap<String, String>()
    internal val pendingWakeClips = HashMap<String, WakeClip>()
    private val batteries = HashMap<String, Battery>()
    private val recordingFlags = HashMap<String, Boolean>()
    private val confirmed = HashSet<String>()
    /** Cameras whose start command awaits its answer. */
    private val starting = HashSet<String>()
    private val clips = HashMap<String, Clip>()
    private val messages = HashMap<String, Pair<String, Long>>()
    private val listeners = CopyOnWriteArrayList<Listener>()
    private var appContext: Context? = null
    private var pollRunning = false
    private var discovery: DiscoveryScanCallback? = null

    /** Once: keeps the application context and connects every saved camera. */
    fun ensureStarted(context: Context) {
        if (appContext != null) return
        val app = context.applicationContext
        appContext = app
        ProfileStore.savedCameras(app).forEach { connect(app, it.address) }
    }

    private fun connect(context: Context, address: String) {
        if (clients.containsKey(address)) return
        val client = Ref.ObjectRef<Insta360BleClient>()
        client.element = Insta360BleClient(context, address, ConnectDeviceListener(address, client, Ref.ObjectRef()))
        clients[address] = client.element
        client.element.connect()
    }

    /** Reconnects [address] after a delay, while it is still a saved camera. */
    fun retryLater(address: String) {
        if (pendingWakeClips.containsKey(address)) clipMessage(address, "Ponawiam połączenie…", WAKE_WINDOW_MS)
        handler.postDelayed({
            val context = appContext ?: return@postDelayed
            if (ProfileStore.savedCameras(context).any { it.address == address }) connect(context, address)
        }, RETRY_MS)
    }

    fun addListener(listener: Listener) { listeners += listener }
    fun removeListener(listener: Listener) { listeners -= listener }
    private fun notifyChanged(address: String) = listeners.forEach { it.onCameraStateChanged(address) }

    fun setRecording(address: String, recording: Boolean) {
        recordingFlags[address] = recording
        if (!recording) {
            confirmed.remove(address)
            endClip(address)
        }
        notifyChanged(address)
    }

    private fun confirmRecording(address: String) {
        recordingFlags[address] = true
        confirmed += address
        notifyChanged(address)
    }

    fun clearBattery(address: String) {
        batteries.remove(address)
        notifyChanged(address)
    }

    /** Asks every connected camera for its capture status and battery while one is connected. */
    fun ensureStatusPollRunning() {
        if (pollRunning) return
        pollRunning = true
        handler.postDelayed(object : Runnable {
            override fun run() {
                val connected = connectedAddresses().mapNotNull { clients[it] }
                if (connected.isEmpty()) {
                    pollRunning = false
                    return
                }
                connected.forEach {
                    it.queryCaptureStatus()
                    it.queryBatteryStatus()
                }
                handler.postDelayed(this, POLL_MS)
            }
        }, POLL_MS)
    }

    /** Sends the mode probe and the start-up preset probe (the Video mode's resolution). */
    fun probeVideo(address: String, client: Insta360BleClient) {
        modeProbes[address] = client.queryVideoMode()
        presetProbes[address] = client.queryRecordResolution(CaptureFormat.modes.getValue(0L).function)
    }

    /** A capture-status response: field 1 holds the status (left out when all its fields are 0). */
    fun handleCaptureStatusResponse(address: String, payload: ByteArray) {
        Log.i(TAG, "[$address] CaptureStatus response raw=${payload.joinToString(" ", transform = CaptureStatusResponseHexByte)}")
        handleCaptureStatusPayload(address, subMessage(payload, 1) ?: ByteArray(0))
    }

    /**
     * A capture status (field 1 state, 0 = not capturing); it also completes a pending wake. While a
     * start awaits its answer, one "not capturing" is skipped: it answers a query sent before the start.
     */
    fun handleCaptureStatusPayload(address: String, payload: ByteArray) {
        Log.i(TAG, "[$address] CaptureStatus raw=${payload.joinToString(" ", transform = CaptureStatusPayloadHexByte)}")
        if ((parseVarintFields(payload)[1] ?: 0L) != 0L) confirmRecording(address)
        else if (!starting.remove(address)) setRecording(address, false)
        val request = pendingWakeClips.remove(address) ?: return
        messages.remove(address)
        notifyChanged(address)
        if (recordingFlags[address] == true) return
        if (request.seconds != null) startClip(address, request.seconds) else if (request.record) startCamera(address)
    }

    /** A get-options response: field 2 holds the options, option 11 the battery status. */
    fun handleBatteryResponse(address: String, payload: ByteArray) {
        Log.i(TAG, "[$address] BatteryStatus response raw=${payload.joinToString(" ", transform = BatteryResponseHexByte)}")
        subMessage(payload, 2)?.let { subMessage(it, 11) }?.let { applyBattery(address, it) }
    }

    fun handleCameraNotification(address: String, notificationCode: Int, payload: ByteArray) {
        Log.i(TAG, "[$address] Notification code=0x${Integer.toHexString(notificationCode)} " +
            "raw=${payload.joinToString(" ", transform = CameraNotificationHexByte)}")
        when (notificationCode) {
            NOTIFY_BATTERY -> subMessage(payload, 1)?.let { applyBattery(address, it) }
            NOTIFY_CAPTURE_STOPPED -> setRecording(address, false)
            NOTIFY_CAPTURE_STATUS -> handleCaptureStatusPayload(address, payload)
        }
    }

    /** Battery status: field 1 power type (1 = adapter, charging), field 2 level, field 3 scale. */
    private fun applyBattery(address: String, status: ByteArray) {
        val fields = parseVarintFields(status)
        val scale = fields[3]?.takeIf { it > 0 } ?: 100L
        val percent = ((fields[2] ?: 0L) * 100 / scale).toInt().coerceIn(0, 100)
        batteries[address] = Battery(percent, fields[1] == 1L)
        notifyChanged(address)
    }

    fun batteryBand(percent: Int): BatteryBand = when {
        percent < 5 -> BatteryBand.DEPLETED
        percent < 15 -> BatteryBand.CRITICAL
        percent < 30 -> BatteryBand.LOW
        percent < 60 -> BatteryBand.MEDIUM
        percent < 90 -> BatteryBand.HIGH
        else -> BatteryBand.FULL
    }

    /** One state per saved camera, in the saved order. */
    fun getCameraStates(context: Context): List<CameraState> = ProfileStore.savedCameras(context).map {
        val battery = batteries[it.address]
        CameraState(it.address, connectedFlags[it.address] == true, recordingFlags[it.address] == true,
            battery?.percent, battery?.let { b -> batteryBand(b.percent) })
    }

    fun battery(address: String): Battery? = batteries[address]
    fun isRecordingConfirmed(address: String): Boolean = address in confirmed

    /** Mode and format, whichever is known, such as "Video · 1920×1080 · 30 fps". */
    fun videoSettingsLabel(address: String): String? =
        videoSettings[address]?.let { listOfNotNull(it.mode?.label, it.format).joinToString(" · ") }?.ifEmpty { null }

    /** The last mode and resolution answers (status/wire value) while no settings are known. */
    fun formatDiagnostic(address: String): String? {
        val mode = modeDiagnostics[address]
        val resolution = resolutionDiagnostics[address]
        if (mode == null && resolution == null) return null
        return "Tryb ${mode ?: "—"} · Format ${resolution ?: "—"}"
    }

    fun clipSecondsRemaining(address: String): Int? = clips[address]?.let {
        ((it.endsAt - SystemClock.elapsedRealtime() + 999) / 1000).toInt().coerceAtLeast(0)
    }

    fun clipMessage(address: String): String? = messages[address]?.takeIf { it.second > SystemClock.elapsedRealtime() }?.first

    /** Shows [text] for [address] during [millis]. */
    fun clipMessage(address: String, text: String, millis: Long) {
        messages[address] = text to SystemClock.elapsedRealtime() + millis
        notifyChanged(address)
    }

    private fun connectedAddresses(): List<String> = connectedFlags.filterValues { it }.keys.toList()

    /** Marks the camera recording at once; its answer confirms it, or a failure clears it. */
    private fun startCamera(address: String) {
        val client = clients[address] ?: return
        recordingFlags[address] = true
        confirmed -= address
        notifyChanged(address)
        starting += address
        client.startCapture { status ->
            starting -= address
            if (status in 200..299) {
                confirmRecording(address)
            } else {
                Log.w(TAG, "[$address] start capture refused: $status")
                setRecording(address, false)
                clipMessage(address, "Błąd startu ($status)", MESSAGE_MS)
            }
        }
    }

    private fun stopCamera(address: String) {
        endClip(address)
        clients[address]?.stopCapture()
    }

    /** Starts recording with a countdown from now; at zero the camera is stopped. */
    private fun startClip(address: String, seconds: Int) {
        endClip(address)
        val stop = Runnable { stopCamera(address) }
        clips[address] = Clip(SystemClock.elapsedRealtime() + seconds * 1000L, stop)
        handler.postDelayed(stop, seconds * 1000L)
        startCamera(address)
    }

    private fun endClip(address: String) {
        clips.remove(address)?.let { handler.removeCallbacks(it.stop) }
    }

    /** Recording field: stops every recording camera, or else starts every connected one. */
    fun toggleAllCameras(context: Context) {
        val recording = connectedAddresses().filter { recordingFlags[it] == true }
        if (recording.isNotEmpty()) recording.forEach(::stopCamera) else connectedAddresses().forEach(::startCamera)
    }

    /** Record field: starts every connected camera that is not recording. */
    fun startAllCameras(context: Context) {
        connectedAddresses().filter { recordingFlags[it] != true }.forEach(::startCamera)
    }

    /** Stop field: drops running clips and pending wake-ups, then stops every recording camera. */
    fun stopFromField(context: Context) {
        pendingWakeClips.keys.forEach { messages.remove(it) }
        pendingWakeClips.clear()
        clips.keys.toList().forEach(::endClip)
        connectedAddresses().filter { recordingFlags[it] == true }.forEach(::stopCamera)
    }

    /**
     * Timed clip of [seconds] (null: the Pilot length). With one camera connected a tap starts the
     * clip, or stops it (or a recording without a clip); with none connected and one saved camera
     * it wakes that camera and the clip starts once it has connected.
     */
    fun toggleTimedClip(context: Context, seconds: Int? = null) {
        val length = seconds ?: PilotSettings.seconds(context)
        val connected = connectedAddresses()
        val address = connected.singleOrNull()
        when {
            address != null && (clips.containsKey(address) || recordingFlags[address] == true) -> stopCamera(address)
            address != null -> startClip(address, length)
            connected.isEmpty() -> ProfileStore.savedCameras(context).singleOrNull()?.let {
                wakeCamera(context, it.address, it.name, WakeClip(length, record = true))
            }
        }
    }

    /** Wakes the one saved camera; with [record] it starts recording once connected. */
    fun wakeSavedCamera(context: Context, record: Boolean) {
        val camera = ProfileStore.savedCameras(context).singleOrNull() ?: return
        wakeCamera(context, camera.address, camera.name, WakeClip(null, record))
    }

    /**
     * Sends the wake burst and connects. A wake that has not connected when the window ends is
     * dropped, and its error (or a plain "no answer") shows briefly.
     */
    fun wakeCamera(context: Context, address: String, name: String, request: WakeClip) {
        pendingWakeClips[address] = request
        clipMessage(address, "Wybudzam…", WAKE_WINDOW_MS)
        val wakeError = Ref.ObjectRef<String?>()
        CameraWake.broadcast(context, name, WakeStatusHandler(address, request, wakeError))
        if (connectedFlags[address] == true) clients[address]?.queryCaptureStatus() else connect(context.applicationContext, address)
        handler.postDelayed({
            if (pendingWakeClips[address] === request) {
                pendingWakeClips.remove(address)
                clipMessage(address, wakeError.element ?: "Kamera nie odpowiada", MESSAGE_MS)
            }
        }, WAKE_WINDOW_MS)
    }

    /** Scans for nearby BLE devices and reports each named one as (address, name). */
    fun startDiscovery(context: Context, onFound: (String, String) -> Unit) {
        stopDiscovery(context)
        val scanner = context.getSystemService(BluetoothManager::class.java)?.adapter?.bluetoothLeScanner ?: return
        discovery = DiscoveryScanCallback(onFound).also { scanner.startScan(it) }
    }

    fun stopDiscovery(context: Context) {
        val callback = discovery ?: return
        discovery = null
        context.getSystemService(BluetoothManager::class.java)?.adapter?.bluetoothLeScanner?.stopScan(callback)
    }

    /** The varint fields of a protobuf message by number (the last one wins). */
    fun parseVarintFields(bytes: ByteArray): Map<Int, Long> =
        protoFields(bytes).filter { it.third == null }.associate { it.first to it.second }

    /** The bytes of the first length-delimited [field], or null. */
    fun subMessage(bytes: ByteArray, field: Int): ByteArray? =
        protoFields(bytes).firstOrNull { it.first == field && it.third != null }?.third

    /** Each field as (number, varint value or length, bytes of a length-delimited field); stops at malformed data. */
    private fun protoFields(bytes: ByteArray): List<Triple<Int, Long, ByteArray?>> {
        val fields = ArrayList<Triple<Int, Long, ByteArray?>>()
        var i = 0
        fun varint(): Long? {
            var value = 0L
            var shift = 0
            while (i < bytes.size && shift < 64) {
                val b = bytes[i++].toInt()
                value = value or ((b and 0x7F).toLong() shl shift)
                if (b and 0x80 == 0) return value
                shift += 7
            }
            return null
        }
        while (i < bytes.size) {
            val key = varint() ?: break
            val number = (key ushr 3).toInt()
            when ((key and 7).toInt()) {
                0 -> fields += Triple(number, varint() ?: break, null)
                2 -> {
                    val length = varint() ?: break
                    if (length < 0 || length > bytes.size - i) break
                    fields += Triple(number, length, bytes.copyOfRange(i, i + length.toInt()))
                    i += length.toInt()
                }
                1 -> i += 8
                5 -> i += 4
                else -> break
            }
        }
        return fields
    }
}
