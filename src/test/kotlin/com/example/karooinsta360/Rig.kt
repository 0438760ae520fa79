/*
 * Shared set-up for the Robolectric tests. reset clears the process-wide singletons and grants
 * Bluetooth permissions. save and camera put CameraStandIn devices into prefs and into the
 * Bluetooth shadows. open starts a data field with an emitter that inflates each RemoteViews
 * update into a real FrameLayout, so tests read its text and tap it. idle advances the main
 * looper's fake clock to run posted and delayed work.
 */
package com.example.karooinsta360

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.TextView
import com.example.karooinsta360.connection.CameraWake
import com.example.karooinsta360.connection.Insta360ConnectionManager
import com.example.karooinsta360.extension.Insta360Extension
import com.example.karooinsta360.host.CameraStandIn
import io.hammerhead.karooext.internal.LocalKarooSystem
import io.hammerhead.karooext.internal.ViewEmitter
import io.hammerhead.karooext.models.ViewConfig
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Shared set-up: a fresh connection manager, Bluetooth as on a Karoo, saved cameras with stand-ins, fields as the Karoo opens them. */
object Rig {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** The manager and CameraWake are process-wide objects that outlive a test: start them afresh. */
    fun reset(grantAdvertise: Boolean = true) {
        // LocalKarooSystem is cleared as well, so that consumers of earlier tests' extensions
        // receive no later events.
        for (owner in listOf(Insta360ConnectionManager, CameraWake, LocalKarooSystem)) {
            // Reflection clears every mapped or collected entry, sets Booleans to false and nulls
            // Context and ScanCallback fields. INSTANCE is skipped because it is the object
            // itself. Fields of other types keep their values.
            owner.javaClass.declaredFields.filter { it.name != "INSTANCE" }.forEach { field ->
                field.isAccessible = true
                when (val value = field.get(owner)) {
                    is MutableMap<*, *> -> value.clear()
                    is MutableCollection<*> -> value.clear()
                    is Boolean -> field.setBoolean(owner, false)
                    is Context, is android.bluetooth.le.ScanCallback -> field.set(owner, null)
                }
            }
        }
        // Connect and scan are always granted; advertise is granted only when grantAdvertise is
        // true.
        val permissions = listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN) +
            if (grantAdvertise) listOf(Manifest.permission.BLUETOOTH_ADVERTISE) else emptyList()
        shadowOf(app).grantPermissions(*permissions.toTypedArray())
        app.getSystemService(BluetoothManager::class.java)!!.adapter.name = "Karoo"
    }

    /** Saves [cameras] by hand (README) and attaches each stand-in. */
    fun save(vararg cameras: CameraStandIn) {
        // Cameras are saved under "cameras" in the "profiles" prefs as a JSON array of address and
        // name.
        val json = cameras.joinToString(",", "[", "]") { """{"address":"${it.address}","name":"${it.name}"}""" }
        app.getSharedPreferences("profiles", 0).edit().putString("cameras", json).commit()
        cameras.forEach { it.attach(app) }
    }

    /**
     * n = 2 gives address AA:BB:CC:DD:EE:02 and name "X4 2ABCDE".
     */
    fun camera(n: Int = 1) = CameraStandIn("AA:BB:CC:DD:EE:0$n", "X4 ${n}ABCDE")

    fun startExtension(): Insta360Extension = Robolectric.buildService(Insta360Extension::class.java).create().get()

    /**
     * idleFor moves the fake clock forward and runs every task due by then; 0 runs only what is
     * due now.
     */
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** One data field opened with a view config and an emitter, its views applied to a real container. */
    class Field(val container: FrameLayout) {
        // A no-op until the field calls setCancellable.
        var cancel: () -> Unit = {}
        // The recording field has recordingControlText and the camera fields have
        // cameraStatusText. If neither is present, the !! throws.
        val textView: TextView
            get() = container.findViewById<TextView>(R.id.recordingControlText) ?: container.findViewById<TextView>(R.id.cameraStatusText)!!
        val text: String get() = textView.text.toString()

        /** A tap on the field, which sends its PendingIntent to the receiver. */
        fun tap() {
            (container.findViewById<View>(R.id.recordingControlRoot) ?: textView).performClick()
            idle()
        }
    }

    fun open(extension: Insta360Extension, typeId: String): Field {
        val field = Field(FrameLayout(app))
        // first throws if no type has this typeId.
        extension.types.first { it.typeId == typeId }.startView(extension, ViewConfig(30 to 15, 240 to 160, 20, ViewConfig.Alignment.CENTER),
            object : ViewEmitter {
                override fun updateView(view: RemoteViews) {
                    // Each update replaces the container's content, so lookups always see the
                    // latest RemoteViews.
                    field.container.removeAllViews()
                    field.container.addView(view.apply(app, field.container))
                }
                override fun setCancellable(cancellable: () -> Unit) { field.cancel = cancellable }
            })
        // idle lets the field's first update land before the test reads it.
        idle()
        return field
    }
}
