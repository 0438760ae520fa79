/*
 * Stand-in for the Karoo host program (not rebuilt): under Robolectric it does the Karoo's part
 * and no more. It saves one camera by hand and attaches the camera stand-in, creates
 * Insta360Extension as the Karoo does, opens every data field with a ViewConfig and an emitter,
 * applies each RemoteViews to a real view and prints the type id and the text it shows; then it
 * taps the recording field and prints the fields again.
 * Run: mvn -q test -Dtest=KarooHost -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.example.karooinsta360.host

import android.Manifest
import android.bluetooth.BluetoothManager
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.TextView
import com.example.karooinsta360.R
import com.example.karooinsta360.extension.Insta360Extension
import com.example.karooinsta360.extension.RecordingControlDataType
import io.hammerhead.karooext.internal.ViewEmitter
import io.hammerhead.karooext.models.ViewConfig
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class KarooHost {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
        )
        app.getSystemService(BluetoothManager::class.java)!!.adapter.name = "Karoo"
        // The camera saved by hand, as the README describes.
        app.getSharedPreferences("profiles", 0).edit()
            .putString("cameras", """[{"address":"$ADDRESS","name":"X4 1ABCDE"}]""").commit()
        CameraStandIn(ADDRESS, "X4 1ABCDE").attach(app)

        val extension = Robolectric.buildService(Insta360Extension::class.java).create().get()
        val fields = extension.types.map { type ->
            val container = FrameLayout(app)
            type.startView(extension, ViewConfig(30 to 15, 240 to 160, 20, ViewConfig.Alignment.CENTER), object : ViewEmitter {
                override fun updateView(view: RemoteViews) {
                    container.removeAllViews()
                    container.addView(view.apply(app, container))
                }
                override fun setCancellable(cancellable: () -> Unit) {}
            })
            type.typeId to container
        }
        fun print(title: String) {
            idle(3)
            println("== $title")
            fields.forEach { (typeId, container) ->
                val text = container.findViewById<TextView>(R.id.recordingControlText)
                    ?: container.findViewById(R.id.cameraStatusText)
                println("$typeId: ${text?.text.toString().replace('\n', ' ')}")
            }
        }
        print("Fields")
        fields.first { it.first == RecordingControlDataType.TYPE_ID }.second
            .findViewById<View>(R.id.recordingControlRoot)!!.performClick()
        print("After a tap on ${RecordingControlDataType.TYPE_ID}")
    }

    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private companion object {
        const val ADDRESS = "AA:BB:CC:DD:EE:01"
    }
}
