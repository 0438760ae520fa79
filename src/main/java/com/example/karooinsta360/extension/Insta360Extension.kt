/*
 * The service that the Karoo binds. It offers the recording field, the timed clips and one camera
 * field per CameraStatusDataType.Field; on create it starts the connection manager, connects the
 * Karoo system and collects the active ride profile and the heart-rate, power and speed streams.
 */
package com.example.karooinsta360.extension

import android.util.Log
import com.example.karooinsta360.connection.Insta360ConnectionManager
import io.hammerhead.karooext.KarooSystemService
import io.hammerhead.karooext.extension.DataTypeImpl
import io.hammerhead.karooext.extension.KarooExtension
import io.hammerhead.karooext.models.DataType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class Insta360Extension : KarooExtension("karoo-insta360") {

    override val types: List<DataTypeImpl> by lazy {
        listOf(
            RecordingControlDataType(extension),
            RecordingControlDataType(extension, timed = true),
            RecordingControlDataType(extension, timed = true, fixedSeconds = 30),
            RecordingControlDataType(extension, timed = true, fixedSeconds = 300),
        ) + CameraStatusDataType.Field.entries.map { CameraStatusDataType(extension, it) }
    }

    /** The last streamed values, and when each arrived (wall-clock millis, 0 = never). */
    var latestHr: Double? = null
    var lastHrStreamingAt = 0L
    var latestPower: Double? = null
    var lastPowerStreamingAt = 0L
    var latestSpeed: Double? = null
    var lastSpeedStreamingAt = 0L

    private lateinit var karooSystem: KarooSystemService
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCreate() {
        super.onCreate()
        Insta360ConnectionManager.ensureStarted(this)
        karooSystem = KarooSystemService(this)
        karooSystem.connect { connected -> Log.i(TAG, "Karoo system connected: $connected") }
        scope.launch { karooSystem.activeRideProfileFlow().collect(ActiveRideProfileCollector(this@Insta360Extension)) }
        scope.launch { karooSystem.streamDataFlow(DataType.Type.HEART_RATE).collect(HrCollector(this@Insta360Extension)) }
        scope.launch { karooSystem.streamDataFlow(DataType.Type.POWER).collect(PowerCollector(this@Insta360Extension)) }
        scope.launch { karooSystem.streamDataFlow(DataType.Type.SPEED).collect(SpeedCollector(this@Insta360Extension)) }
    }

    override fun onDestroy() {
        scope.cancel()
        karooSystem.disconnect()
        super.onDestroy()
    }

    private companion object {
        const val TAG = "Insta360Extension"
    }
}
