/*
 * Robolectric tests of the connection layer, driven through the extension's fields and the
 * manager's own entry points. Each test starts from Rig.reset and saves CameraStandIn cameras with
 * Rig.save. It starts the extension service and opens fields by type id. Then it advances the main
 * looper with idle, so that connection attempts, retries, polls and notifications run in fake
 * time. The last two tests call the manager directly, for the BLE discovery scan and for the
 * protobuf helpers.
 */
package com.example.karooinsta360

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.core.content.ContextCompat
import com.example.karooinsta360.Rig.idle
import com.example.karooinsta360.connection.Insta360ConnectionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConnectionTest {
    @Before
    fun setUp() = Rig.reset()

    @Test
    fun `a saved camera connects, shows battery, charging, mode and resolution, and reconnects after a drop`() {
        val camera = Rig.camera().apply { present = false; videoSubMode = 3; recordResolution = 24 }
        Rig.save(camera)
        val extension = Rig.startExtension()
        val status = Rig.open(extension, "camera_status")
        val parameters = Rig.open(extension, "camera_parameters")
        assertEquals("Brak połączenia", status.text)
        assertEquals("Parametry —", parameters.text)

        // The failed attempt is retried until the camera answers.
        camera.present = true
        // 6 s of looper time leaves room for the 1 s failed attempt, a retry, and the battery and
        // settings exchange that fills both fields.
        idle(6_000)
        assertEquals("Gotowa · 80%", status.text)
        assertEquals("HDR Video · 3840×2160 · 30 fps", parameters.text)

        // The charging setter pushes a battery notification (0x2003) at once, so the icon appears
        // without waiting for a poll.
        camera.charging = true
        idle(1_000)
        assertEquals("Gotowa · 80% ⚡", status.text)

        // dropConnection reports a disconnection through the GATT shadow, so the status changes at
        // once. The 4 s that follow let the manager reconnect, and charging is still true on the
        // camera.
        camera.dropConnection()
        idle(1_000)
        assertEquals("Brak połączenia", status.text)
        idle(4_000)
        assertEquals("Gotowa · 80% ⚡", status.text)
    }

    @Test
    fun `the poll keeps the battery current and an unknown mode leaves the preset probe's format`() {
        val camera = Rig.camera().apply { videoSubMode = 7; recordResolution = 130 }
        Rig.save(camera)
        val extension = Rig.startExtension()
        val status = Rig.open(extension, "camera_status")
        val parameters = Rig.open(extension, "camera_parameters")
        assertEquals("2880×2880 · 0.5 fps", parameters.text)

        // A battery that is forgotten is learnt again from the next poll.
        val polled = camera.requests.size
        Insta360ConnectionManager.clearBattery(camera.address)
        idle(1_000)
        assertEquals("Gotowa · —%", status.text)
        idle(5_000)
        assertTrue(camera.requests.size > polled)
        assertEquals("Gotowa · 80%", status.text)
    }

    @Test
    fun `two saved cameras both connect and recording stripes take their battery colours`() {
        val first = Rig.camera(1)
        val second = Rig.camera(2).apply { batteryLevel = 10 }
        Rig.save(first, second)
        Rig.app.getSharedPreferences("app_settings", 0).edit().putBoolean(AppSettings.KEY_RECORDING_COLOR_FROM_BATTERY, true).commit()
        val extension = Rig.startExtension()
        val status = Rig.open(extension, "camera_status")
        val recording = Rig.open(extension, "recording_control")
        assertEquals("Połącz jedną kamerę", status.text)
        assertEquals("Nagrywaj", recording.text.lines().first())

        // One tap on the recording field starts both connected cameras.
        recording.tap()
        assertEquals(true, first.recording && second.recording)
        assertEquals("● REC @ 80% @ 10%", recording.text.replace('\n', ' '))
        fun stripe(id: Int) = recording.container.findViewById<View>(id)!!
        assertEquals(color(R.color.battery_high), (stripe(R.id.recordingStripe1).background as ColorDrawable).color)
        assertEquals(color(R.color.battery_critical), (stripe(R.id.recordingStripe2).background as ColorDrawable).color)
        // There are only two cameras, so the third stripe is hidden.
        assertEquals(View.GONE, stripe(R.id.recordingStripe3).visibility)
    }

    @Test
    fun `a discovery scan reports nearby named devices only`() {
        val adapter = Rig.app.getSystemService(BluetoothManager::class.java)!!.adapter
        // The device named through the shadow should be reported; the one without a name should be
        // filtered out.
        val named = adapter.getRemoteDevice("AA:BB:CC:DD:EE:09").also { shadowOf(it).setName("X4 9ABCDE") }
        val unnamed = adapter.getRemoteDevice("AA:BB:CC:DD:EE:08")
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        // The ScanResult arguments are the device, no scan record, an RSSI and a timestamp; only
        // the name decides what is reported.
        scanner.addScanResult(ScanResult(named, null, -50, 0))
        scanner.addScanResult(ScanResult(unnamed, null, -60, 0))
        val found = mutableListOf<Pair<String, String>>()
        Insta360ConnectionManager.startDiscovery(Rig.app) { address, name -> found += address to name }
        idle()
        assertEquals(listOf("AA:BB:CC:DD:EE:09" to "X4 9ABCDE"), found)

        // stopDiscovery must unregister the scan callback, so the shadow scanner holds none
        // afterwards.
        Insta360ConnectionManager.stopDiscovery(Rig.app)
        assertEquals(0, scanner.scanCallbacks.size)
    }

    @Test
    fun `the protobuf reader skips fixed-width fields and stops at truncated data`() {
        // 1: 150 (varint), 2: fixed64, 3: fixed32, 4: sub-message {1: 5}, then a truncated field 5.
        val bytes = byteArrayOf(0x08, 0x96.toByte(), 0x01, 0x11, 1, 2, 3, 4, 5, 6, 7, 8, 0x1D, 1, 2, 3, 4, 0x22, 0x02, 0x08, 0x05, 0x2A, 0x09, 0x01)
        val fields = Insta360ConnectionManager.parseVarintFields(bytes)
        // Only varint fields are collected. Field 1 is 0x96 0x01: 0x16 plus 1 shifted left by 7,
        // which is 22 + 128 = 150. Fields 2 and 3 are skipped by their fixed width. Field 4 is
        // length-delimited, so it is not a varint. Field 5 is cut off.
        assertEquals(mapOf(1 to 150L), fields)
        assertEquals(listOf<Byte>(0x08, 0x05), Insta360ConnectionManager.subMessage(bytes, 4)?.toList())
        // Field 5 declares 9 bytes but only one is left, so subMessage gives null rather than a
        // short slice.
        assertNull(Insta360ConnectionManager.subMessage(bytes, 5))
    }

    private fun color(id: Int) = ContextCompat.getColor(Rig.app, id)
}
