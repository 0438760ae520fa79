/*
 * Shows one camera-related text field on a data page and refreshes it about once a second from the
 * connection manager's camera state. startView builds a Runnable that reschedules itself on the
 * main looper. Each tick reads the known cameras, works out status, parameter and command text,
 * and picks one based on the configured Field. It then pushes a RemoteViews to the emitter.
 * Command fields also get a tap action that broadcasts the field id to RecordingToggleReceiver,
 * and cancelling the view is the only thing that stops the loop.
 */
package com.example.karooinsta360.extension

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.RemoteViews

import androidx.core.content.ContextCompat

import com.example.karooinsta360.AppSettings
import com.example.karooinsta360.R
import com.example.karooinsta360.RecordingToggleReceiver
import com.example.karooinsta360.connection.Insta360ConnectionManager

import io.hammerhead.karooext.extension.DataTypeImpl
import io.hammerhead.karooext.internal.ViewEmitter
import io.hammerhead.karooext.models.ViewConfig

import java.util.Locale

class CameraStatusDataType(
    extension: String,
    private val field: Field = Field.STATUS,
) : DataTypeImpl(extension, field.id) {

    /**
     * The id is both the data-type id and the broadcast action. An empty label marks a
     * display-only field, while a non-empty label marks a tappable command whose idle text is that
     * label.
     */
    enum class Field(val id: String, val label: String) {
        STATUS("camera_status", ""),
        PARAMETERS("camera_parameters", ""),
        WAKE("camera_wake", "Włącz kamerę"),
        WAKE_RECORD("camera_wake_record", "Włącz i nagrywaj"),
        RECORD("camera_record", "Nagrywaj"),
        STOP("camera_stop", "Zatrzymaj"),
    }

    override fun startView(context: Context, config: ViewConfig, emitter: ViewEmitter) {
        val handler = Handler(Looper.getMainLooper())
        val tick = object : Runnable {
            override fun run() {
                val states = Insta360ConnectionManager.getCameraStates(context)
                val connected = states.filter { it.connected }
                // singleOrNull returns null for zero or for two or more connected cameras, so live
                // status is shown only when exactly one camera is connected.
                val camera = connected.singleOrNull()
                val darkField = AppSettings.isFieldThemeDark(context)
                // Branch order matters: no cameras at all is checked first, then none connected,
                // then more than one connected.
                val statusText = when {
                    states.isEmpty() -> "Dodaj kamerę"
                    connected.isEmpty() -> "Brak połączenia"
                    camera == null -> "Połącz jedną kamerę"
                    else -> {
                        // For example, 80 percent while charging gives "80% ⚡", and an unknown
                        // battery gives "—%".
                        val battery = Insta360ConnectionManager.battery(camera.address)
                            ?.let { "${it.percent}%${if (it.charging) " ⚡" else ""}" }
                            ?: "—%"
                        val seconds = Insta360ConnectionManager.clipSecondsRemaining(camera.address)
                        val recording = when {
                            // For example, 125 seconds left gives "REC · 2:05". Locale.ROOT keeps
                            // the digits ASCII whatever the device locale is.
                            Insta360ConnectionManager.isRecordingConfirmed(camera.address) && seconds != null ->
                                "REC · %d:%02d".format(Locale.ROOT, seconds / 60, seconds % 60)
                            Insta360ConnectionManager.isRecordingConfirmed(camera.address) -> "REC"
                            // The camera's own recording flag without manager confirmation shows
                            // an interim checking text rather than "REC".
                            camera.recording -> "Sprawdzam REC…"
                            else -> "Gotowa"
                        }
                        "$recording · $battery"
                    }
                }
                // Falls back to diagnostic info while video settings are not yet known.
                val parameterText = camera?.address?.let { address ->
                    Insta360ConnectionManager.videoSettingsLabel(address)
                } ?: if (camera == null) {
                    "Parametry —"
                } else {
                    Insta360ConnectionManager.formatDiagnostic(camera.address) ?: "Czekam na parametry…"
                }
                // Only fields with a label get a click handler below.
                val commandField = field.label.isNotEmpty()
                // This is taken from all known cameras, not just connected ones, so feedback
                // exists only when exactly one camera is known, even if it is disconnected.
                val selected = states.singleOrNull()
                val commandFeedback = selected?.address?.let { Insta360ConnectionManager.clipMessage(it) }
                val text = when (field) {
                    Field.STATUS -> statusText
                    Field.PARAMETERS -> parameterText
                    // While the feedback is "Wybudzam…", it stays until a single camera connects,
                    // then changes to the checking text. Other feedback shows only while no single
                    // camera is connected.
                    Field.WAKE, Field.WAKE_RECORD -> when {
                        commandFeedback == "Wybudzam…" ->
                            if (camera == null) "Wybudzam…" else "Sprawdzam kamerę…"
                        camera == null && commandFeedback != null -> commandFeedback
                        else -> field.label
                    }
                    else -> field.label
                }
                val views = RemoteViews(context.packageName, R.layout.view_camera_status).apply {
                    setTextViewText(R.id.cameraStatusText, text)
                    if (commandField) {
                        setOnClickPendingIntent(
                            R.id.cameraStatusText,
                            PendingIntent.getBroadcast(
                                context,
                                field.ordinal + 100,
                                Intent(context, RecordingToggleReceiver::class.java).setAction(field.id),
                                PendingIntent.FLAG_IMMUTABLE,
                            ),
                        )
                    }
                    setTextColor(
                        R.id.cameraStatusText,
                        ContextCompat.getColor(
                            context,
                            if (darkField) R.color.field_dark_text else R.color.field_light_text,
                        ),
                    )
                }
                emitter.updateView(views)
                // Rescheduling after each emit keeps a roughly one-second cadence, and it repeats
                // until the cancellable removes it.
                handler.postDelayed(this, 1_000)
            }
        }
        handler.post(tick)
        // Without this removal, the handler would keep posting ticks and emitting after the view
        // is closed.
        emitter.setCancellable { handler.removeCallbacks(tick) }
    }
}
