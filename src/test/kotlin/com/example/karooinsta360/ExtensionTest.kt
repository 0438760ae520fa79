/*
 * Robolectric tests of the extension service itself. One test checks that every type in types
 * opens with its idle text and matches the DataType order in extension_info.xml. Another checks
 * that a Karoo ride profile switches the app's linked profile. A third checks that streamed heart
 * rate, power and speed reach the extension's fields until destroy, and the last that the
 * recording field follows the theme preference until its view is cancelled. Karoo events are
 * injected with LocalKarooSystem.send, and the main looper is advanced with idle.
 */
package com.example.karooinsta360

import android.content.res.XmlResourceParser
import android.graphics.drawable.ColorDrawable
import androidx.core.content.ContextCompat
import com.example.karooinsta360.Rig.idle
import com.example.karooinsta360.camera.ProfileStore
import com.example.karooinsta360.extension.Insta360Extension
import io.hammerhead.karooext.internal.LocalKarooSystem
import io.hammerhead.karooext.models.ActiveRideProfile
import io.hammerhead.karooext.models.DataPoint
import io.hammerhead.karooext.models.DataType
import io.hammerhead.karooext.models.OnStreamState
import io.hammerhead.karooext.models.RideProfile
import io.hammerhead.karooext.models.StreamState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExtensionTest {
    @Before
    fun setUp() = Rig.reset()

    @Test
    fun `every field in types is listed for the Karoo, opens and shows its text`() {
        val extension = Rig.startExtension()
        // Opens every type the way the Karoo would. Line breaks are joined with spaces, so that
        // each field gives a single comparable line.
        val texts = extension.types.associate { it.typeId to Rig.open(extension, it.typeId).text.replace('\n', ' ') }
        // No camera is saved, so each text here is a field's empty or unconnected state.
        assertEquals(mapOf(
            "recording_control" to "Brak połączenia",
            "timed_clip" to "Brak kamery",
            "timed_clip_30" to "Brak kamery",
            "timed_clip_300" to "Brak kamery",
            "camera_status" to "Dodaj kamerę",
            "camera_parameters" to "Parametry —",
            "camera_wake" to "Włącz kamerę",
            "camera_wake_record" to "Włącz i nagrywaj",
            "camera_record" to "Nagrywaj",
            "camera_stop" to "Zatrzymaj",
        ), texts)

        // Walks extension_info.xml and collects each DataType's typeId in document order.
        val listed = mutableListOf<String>()
        val xml = Rig.app.resources.getXml(R.xml.extension_info)
        while (xml.next() != XmlResourceParser.END_DOCUMENT) {
            if (xml.eventType == XmlResourceParser.START_TAG && xml.name == "DataType") listed += xml.getAttributeValue(null, "typeId")
        }
        // The keys keep the order of types, so the XML must list the same ids in the same order,
        // not just the same set.
        assertEquals(texts.keys.toList(), listed)
    }

    @Test
    fun `a linked Karoo ride profile becomes the active profile and an unlinked one leaves it`() {
        // Each app profile links to a Karoo ride profile by karooProfileName, and "road" is active
        // before the extension starts.
        Rig.app.getSharedPreferences("profiles", 0).edit()
            .putString("profiles", """[{"id":"road","name":"Szosa","karooProfileName":"Road"},{"id":"mtb","name":"Teren","karooProfileName":"MTB"}]""")
            .putString("active_profile_id", "road").commit()
        Rig.startExtension()
        idle()
        // The event goes to the consumer that activeRideProfileFlow registered. Its name "MTB"
        // matches the mtb profile.
        LocalKarooSystem.send(ActiveRideProfile.Params, ActiveRideProfile(RideProfile("MTB")))
        idle()
        assertEquals("mtb", ProfileStore.getActiveProfileId(Rig.app))
        // "Commute" matches no saved profile, so the active id stays mtb.
        LocalKarooSystem.send(ActiveRideProfile.Params, ActiveRideProfile(RideProfile("Commute")))
        idle()
        assertEquals("mtb", ProfileStore.getActiveProfileId(Rig.app))
    }

    @Test
    fun `streamed heart rate, power and speed land in the extension with their times until it is destroyed`() {
        // The service is built directly, not through Rig.startExtension, so that the test can call
        // destroy on it later.
        val service = Robolectric.buildService(Insta360Extension::class.java).create()
        val extension = service.get()
        idle()
        fun stream(type: String, state: StreamState) {
            // The event key is the same StartStreaming params that streamDataFlow registers, so it
            // reaches that type's collector.
            LocalKarooSystem.send(OnStreamState.StartStreaming(type), OnStreamState(state))
            idle()
        }
        fun value(value: Double) = StreamState.Streaming(DataPoint(value))
        stream(DataType.Type.HEART_RATE, value(142.0))
        stream(DataType.Type.POWER, value(250.0))
        stream(DataType.Type.SPEED, value(8.5))
        assertEquals(listOf(142.0, 250.0, 8.5), listOf(extension.latestHr, extension.latestPower, extension.latestSpeed))
        // A time of 0 means never streamed, so each must now be set.
        assertTrue(listOf(extension.lastHrStreamingAt, extension.lastPowerStreamingAt, extension.lastSpeedStreamingAt).all { it > 0 })

        // A state other than streaming keeps the last value; after destroy nothing lands.
        stream(DataType.Type.POWER, StreamState.Searching)
        // destroy cancels the extension's coroutine scope, so the heart rate of 150.0 sent after
        // it never lands.
        service.destroy()
        stream(DataType.Type.HEART_RATE, value(150.0))
        assertEquals(listOf(142.0, 250.0), listOf(extension.latestHr, extension.latestPower))
    }

    @Test
    fun `switching the theme preference redraws the recording field in the dark colours until it is closed`() {
        val field = Rig.open(Rig.startExtension(), "recording_control")
        val prefs = Rig.app.getSharedPreferences("app_settings", 0)
        assertEquals(color(R.color.field_light_text), field.textView.currentTextColor)

        // commit fires the preference listener, and the redraw lands after idle.
        prefs.edit().putBoolean(AppSettings.KEY_DARK_FIELD_THEME, true).commit()
        idle()
        assertEquals(color(R.color.field_dark_text), field.textView.currentTextColor)
        val root = field.container.findViewById<android.view.View>(R.id.recordingControlRoot)!!
        assertEquals(color(R.color.field_dark_bg), (root.background as ColorDrawable).color)

        // cancel runs the cancellable the field registered through setCancellable. After that the
        // theme change must not redraw, so the text colour stays dark.
        field.cancel()
        prefs.edit().putBoolean(AppSettings.KEY_DARK_FIELD_THEME, false).commit()
        idle()
        assertEquals(color(R.color.field_dark_text), field.textView.currentTextColor)
    }

    private fun color(id: Int) = ContextCompat.getColor(Rig.app, id)
}
