/*
 * Robolectric tests of the recording, clip, record, stop and wake fields against CameraStandIn
 * cameras. Each test saves the cameras, starts the extension and idles until they have connected.
 * It taps fields through their PendingIntents and then checks the camera's recording flag and
 * counted request codes, along with the field text, at chosen fake times. The timed tests walk the
 * looper clock through clip countdowns, retry windows and message timeouts.
 */
package com.example.karooinsta360

import android.Manifest
import android.content.Intent
import android.os.Looper
import com.example.karooinsta360.Rig.idle
import com.example.karooinsta360.extension.Insta360Extension
import com.example.karooinsta360.host.CameraStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecordingTest {
    @Before
    fun setUp() = Rig.reset()

    private fun connected(vararg cameras: CameraStandIn): Insta360Extension {
        Rig.save(*cameras)
        return Rig.startExtension().also { idle() }
    }

    private val Rig.Field.line get() = text.replace('\n', ' ')
    /**
     * CameraStandIn handles code 4 as start capture and code 5 as stop capture, so these count the
     * app's start and stop commands.
     */
    private val CameraStandIn.starts get() = requests.count { it == 4 }
    private val CameraStandIn.stops get() = requests.count { it == 5 }

    @Test
    fun `the recording field stops every recording camera, or else starts every connected one`() {
        val first = Rig.camera(1)
        val second = Rig.camera(2)
        val field = Rig.open(connected(first, second), "recording_control")
        field.tap()
        assertTrue(first.recording && second.recording)
        assertEquals("● REC @ 80% @ 80%", field.line)

        // One camera still records: the tap stops it and starts no other.
        second.stopOnCamera()
        idle()
        field.tap()
        assertFalse(first.recording || second.recording)
        // starts stays 1, so the second tap stopped the recording without restarting the second
        // camera.
        assertEquals(1, second.starts)
        assertEquals("Nagrywaj", field.text.lines().first())
    }

    @Test
    fun `the record field starts an idle camera once, and the stop field stops it and drops its clip`() {
        val camera = Rig.camera()
        val extension = connected(camera)
        val record = Rig.open(extension, "camera_record")
        val stop = Rig.open(extension, "camera_stop")
        val clip = Rig.open(extension, "timed_clip_30")
        record.tap()
        // The second tap on the record field must not send another start while the camera already
        // records.
        record.tap()
        assertTrue(camera.recording)
        assertEquals(1, camera.starts)
        stop.tap()
        assertFalse(camera.recording)

        // A 30 s clip starts; the stop field then ends it early.
        clip.tap()
        assertTrue(camera.recording)
        stop.tap()
        idle(1_000)
        assertFalse(camera.recording)
        assertEquals("Klip 30 s · 80%", clip.line)
        // The dropped clip sends no stop of its own.
        idle(30_000)
        // Two stops: one from each stop tap. If the cancelled clip timer fired, it would add a
        // third.
        assertEquals(2, camera.stops)
    }

    @Test
    fun `a 30 s clip counts down from the tap and stops the camera by itself`() {
        val camera = Rig.camera()
        val clip = Rig.open(connected(camera), "timed_clip_30")
        assertEquals("Klip 30 s · 80%", clip.line)
        clip.tap()
        assertEquals("● REC · 30s · 80%", clip.line)
        // After 10 s of the 30 s clip, 20 s remain.
        idle(10_000)
        assertEquals("● REC · 20s · 80%", clip.line)
        // 10 s plus 20 s reach the clip's end, so the app sends exactly one stop.
        idle(20_000)
        assertFalse(camera.recording)
        assertEquals(1, camera.stops)
        assertEquals("Klip 30 s · 80%", clip.line)
    }

    @Test
    fun `the timed clip takes the Pilot length, and a tap stops a running clip or a recording without one`() {
        // The Pilot setting sets the length of the plain timed_clip to 15 s.
        PilotSettings.setSeconds(Rig.app, 15)
        val camera = Rig.camera()
        val extension = connected(camera)
        val clip = Rig.open(extension, "timed_clip")
        assertEquals("Klip 15 s · 80%", clip.line)
        clip.tap()
        assertEquals("● REC · 15s · 80%", clip.line)
        clip.tap()
        assertFalse(camera.recording)

        // recording_control starts a recording with no clip timer; a clip tap must stop that too,
        // which gives the second stop.
        Rig.open(extension, "recording_control").tap()
        clip.tap()
        assertFalse(camera.recording)
        assertEquals(2, camera.stops)
    }

    @Test
    fun `a clip tapped while a poll's status answer is on its way still stops on time`() {
        val camera = Rig.camera()
        connected(camera)
        val polls = camera.requests.count { it == 15 }
        // Runs the 5 s poll up to its status query; the camera's "not recording" answer stays queued.
        while (camera.requests.count { it == 15 } == polls) shadowOf(Looper.getMainLooper()).runOneTask()
        // The intent goes straight to the receiver, as the field's PendingIntent would send it,
        // while the poll's answer is still queued.
        RecordingToggleReceiver().onReceive(Rig.app, Intent(RecordingActions.ACTION_CLIP_30))
        // 31 s covers the 30 s clip plus a margin. The late "not recording" answer must not cancel
        // the clip's stop.
        idle(31_000)
        assertFalse(camera.recording)
    }

    @Test
    fun `a clip needs exactly one connected camera`() {
        val first = Rig.camera(1)
        val second = Rig.camera(2)
        val clip = Rig.open(connected(first, second), "timed_clip_300")
        // With two connected cameras the clip refuses to start, and a tap starts neither camera.
        assertEquals("Podłącz 1 kamerę", clip.line)
        clip.tap()
        assertFalse(first.recording || second.recording)

        // After one camera drops, exactly one stays connected, so the clip can start.
        second.dropConnection()
        idle()
        clip.tap()
        assertEquals("● REC · 300s · 80%", clip.line)
    }

    @Test
    fun `a refused start clears the recording mark and leaves a short message`() {
        val camera = Rig.camera().apply { startFailure = 500 }
        val clip = Rig.open(connected(camera), "timed_clip_30")
        clip.tap()
        idle(1_000)
        assertEquals("Błąd startu (500)", clip.line)
        assertFalse(camera.recording)
        // 1 s plus 4 s: within 5 s of the tap the error gives way to the clip's idle text again.
        idle(4_000)
        assertEquals("Klip 30 s · 80%", clip.line)
    }

    @Test
    fun `with no camera connected a clip tap wakes the saved camera and the clip starts once it has connected`() {
        val camera = Rig.camera().apply { present = false }
        val clip = Rig.open(connected(camera), "timed_clip_30")
        assertEquals("Połącz kamerę", clip.line)
        // The tap cannot record yet and wakes the saved camera instead.
        clip.tap()
        assertEquals("Wybudzam…", clip.line)
        camera.present = true
        idle(5_000)
        assertTrue(camera.recording)
        // The prefix "● REC · 2" means 20-something seconds are left, so the clip timer started
        // after the camera connected. The line itself is the failure message.
        assertTrue(clip.line, clip.line.startsWith("● REC · 2"))
    }

    @Test
    fun `wake and record starts recording once the woken camera connects`() {
        val camera = Rig.camera().apply { present = false }
        val wake = Rig.open(connected(camera), "camera_wake_record")
        idle(1_500)
        wake.tap()
        idle(500)
        assertEquals("Wybudzam…", wake.text)
        camera.present = true
        idle(5_000)
        assertTrue(camera.recording)
        // Once recording has started, the wake field returns to its idle label.
        assertEquals("Włącz i nagrywaj", wake.text)
    }

    @Test
    fun `a wake with the camera away shows the wake and retry messages, then gives up`() {
        val camera = Rig.camera().apply { present = false }
        val wake = Rig.open(connected(camera), "camera_wake")
        idle(1_500)
        wake.tap()
        // The timeline after the tap: wake text at 0.5 s, retry text at 1.5 s, give-up text at
        // 18.5 s, and the idle label again at 22.5 s.
        idle(500)
        assertEquals("Wybudzam…", wake.text)
        idle(1_000)
        assertEquals("Ponawiam połączenie…", wake.text)
        idle(17_000)
        assertEquals("Kamera nie odpowiada", wake.text)
        idle(4_000)
        assertEquals("Włącz kamerę", wake.text)
    }

    @Test
    fun `a wake error is kept while the manager retries and shown when the window ends`() {
        // The advertise permission is denied after Rig.reset granted it, so each wake attempt
        // fails with a permission error.
        shadowOf(Rig.app).denyPermissions(Manifest.permission.BLUETOOTH_ADVERTISE)
        val camera = Rig.camera().apply { present = false }
        val wake = Rig.open(connected(camera), "camera_wake")
        wake.tap()
        idle(1_000)
        assertEquals("Ponawiam połączenie…", wake.text)
        // By 18.5 s the retry window has ended, and the kept error replaces the retry text.
        idle(17_500)
        assertEquals("Zezwól w Ace Pilot", wake.text)
    }
}
