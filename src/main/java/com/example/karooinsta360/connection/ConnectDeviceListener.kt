/*
 * Routes one camera's BLE client callbacks into the shared per-address state of
 * Insta360ConnectionManager, and drops any callback whose client is no longer the current one for
 * that address. On connect it marks the camera connected and sends the authorization,
 * capture-status and battery queries plus a mode probe. It then makes sure the shared status poll
 * runs. Command responses are dispatched by request code: a battery response whose sequence
 * matches the pending mode probe resolves a mode, which chains a resolution query. That query's
 * sequence waits in formatRequest until its response arrives. On disconnect the camera's state is
 * cleared, its client is removed and a reconnect is scheduled.
 */
package com.example.karooinsta360.connection

import android.os.SystemClock
import android.util.Log
import com.example.karooinsta360.Insta360BleClient
import com.example.karooinsta360.connection.Insta360ConnectionManager.VideoSettings
import com.example.karooinsta360.connection.Insta360ConnectionManager.anyFrameReceived
import com.example.karooinsta360.connection.Insta360ConnectionManager.clearBattery
import com.example.karooinsta360.connection.Insta360ConnectionManager.clients
import com.example.karooinsta360.connection.Insta360ConnectionManager.connectedFlags
import com.example.karooinsta360.connection.Insta360ConnectionManager.ensureStatusPollRunning
import com.example.karooinsta360.connection.Insta360ConnectionManager.handleBatteryResponse
import com.example.karooinsta360.connection.Insta360ConnectionManager.handleCameraNotification
import com.example.karooinsta360.connection.Insta360ConnectionManager.handleCaptureStatusResponse
import com.example.karooinsta360.connection.Insta360ConnectionManager.handler
import com.example.karooinsta360.connection.Insta360ConnectionManager.modeDiagnostics
import com.example.karooinsta360.connection.Insta360ConnectionManager.modeProbes
import com.example.karooinsta360.connection.Insta360ConnectionManager.parseVarintFields
import com.example.karooinsta360.connection.Insta360ConnectionManager.presetProbes
import com.example.karooinsta360.connection.Insta360ConnectionManager.probeVideo
import com.example.karooinsta360.connection.Insta360ConnectionManager.resolutionDiagnostics
import com.example.karooinsta360.connection.Insta360ConnectionManager.retryLater
import com.example.karooinsta360.connection.Insta360ConnectionManager.setRecording
import com.example.karooinsta360.connection.Insta360ConnectionManager.subMessage
import com.example.karooinsta360.connection.Insta360ConnectionManager.videoSettings
import kotlin.jvm.internal.Ref

/**
 * Bridges a [Insta360BleClient]'s BLE callbacks into the orchestrator's
 * per-camera state. Each callback first re-checks [isCurrentClient] —
 * the client object this listener was attached to may have since been
 * superseded (e.g. a disconnect-then-reconnect race creates a new client
 * for the same address), in which case the stale client must NOT be
 * allowed to update the shared connection maps.
 */
internal class ConnectDeviceListener(
    private val address: String,
    private val client: Ref.ObjectRef<Insta360BleClient>,
    // A model's video format is queried as a second step once its mode probe arrives.
    private val formatRequest: Ref.ObjectRef<Pair<Int, CaptureFormat.Mode>?>,
) : Insta360BleClient.Listener {
    override fun onConnected() {
        // A superseded client is closed, not just ignored, because only the current client for
        // this address may own the camera's connection.
        if (!isCurrentClient(address, client)) {
            Log.w("Insta360ConnMgr", "[$address] onConnected from a superseded client — closing it")
            client.element.disconnect()
            return
        }
        Log.i("Insta360ConnMgr", "Camera $address connected")
        connectedFlags[address] = true
        // Every connect starts as not recording; only the capture status response to the query
        // sent below can set recording back to true.
        setRecording(address, false)
        // Check authorization right after connect, before the status queries.
        client.element.checkAuthorization()
        // Verify the command path on connect, then start polling.
        client.element.queryCaptureStatus()
        // One battery read so the charge is known before the first poll.
        client.element.queryBatteryStatus()
        // Ask which mode the camera is in, to learn its video settings.
        probeVideo(address, client.element)
        ensureStatusPollRunning()
        // anyFrameReceived is one flag for all cameras, not keyed by address, so a frame from any
        // camera stops this warning from firing.
        handler.postDelayed({
            if (!anyFrameReceived) {
                Log.w("Insta360ConnMgr", "[$address] no BLE frame received 5000ms after connect " +
                    "— camera is accepting writes but not responding at all")
            }
        }, 5000L)
    }

    override fun onDisconnected() {
        // Even a stale disconnect closes its own client, but it must not clear the flags, battery
        // or client entry that now belong to the newer client.
        if (!isCurrentClient(address, client)) {
            Log.i("Insta360ConnMgr", "[$address] disconnect from a superseded client — ignoring")
            client.element.disconnect()
            return
        }
        Log.i("Insta360ConnMgr", "Camera $address disconnected")
        connectedFlags[address] = false
        clearBattery(address)
        setRecording(address, false)
        // The two-argument remove deletes the entry only while it still maps to this exact client,
        // so a client registered meanwhile for the same address stays.
        clients.remove(address, client.element)
        client.element.disconnect()
        // The reconnect is scheduled only after the client entry is gone and the old client is
        // closed.
        retryLater(address)
    }

    override fun onCommandResponse(responseCode: Int, requestCode: Int, sequence: Int, payload: ByteArray) {
        if (!isCurrentClient(address, client)) return
        // Set before any dispatch, so even a response with an unknown request code or a failed
        // status suppresses the 5000 ms no-frame warning.
        anyFrameReceived = true
        // Diagnostic: always log the raw payload of every command response.
        Log.i("Insta360ConnMgr", "[$address] Response " +
            "status=$responseCode req=$requestCode seq=$sequence len=${payload.size} " +
            "raw=${payload.joinToString(" ") { "%02X".format(it) }}")
        // CheckAuthorization (req 0x27) is only logged; the raw fields above show its result.
        if (requestCode == Insta360BleClient.CHECK_AUTHORIZATION) {
            Log.i("Insta360ConnMgr", "[$address] CheckAuthorization response — fields above decide next step")
        }
        // A CaptureStatus response reveals whether the camera is currently recording.
        if (requestCode == Insta360BleClient.GET_CAPTURE_STATUS) {
            handleCaptureStatusResponse(address, payload)
        }
        // A BatteryStatus response carries the camera's charge.
        if (requestCode == Insta360BleClient.GET_OPTIONS) {
            handleBatteryResponse(address, payload)
            // The response to a mode probe (matched by its sequence number, see [modeProbes])
            // also carries the active mode; the mode's resolution is then queried below.
            if (modeProbes[address] == sequence) {
                val settings = subMessage(payload, 2)
                // The mode's wire value is key 41 among the varint fields of sub-message 2; if
                // either is missing the result is null.
                val modeWire = settings?.let { parseVarintFields(it)[41] }
                // Only a success status yields a mode.
                val resolvedMode = when (responseCode) {
                    in 200..299 -> CaptureFormat.modes[modeWire]
                    else -> null
                }
                // Logged whatever the status, for example "500/—" when a failed response carries
                // no mode field.
                modeDiagnostics[address] = "$responseCode/${modeWire ?: "—"}"
                // A known mode changed since the last probe — drop the stale format so it
                // can't be paired with the new mode.
                if (resolvedMode != null && videoSettings[address]?.mode != resolvedMode) {
                    videoSettings.remove(address)
                }
                // Establish the observed mode, keeping any previously-learned video format.
                if (resolvedMode != null && videoSettings[address] == null) {
                    // Trace: if the entry holds mode A with format F, a probe resolving A changes
                    // nothing here; if it resolves B, the entry was removed above and becomes (B,
                    // null) until the chained query fills the format.
                    videoSettings[address] = VideoSettings(resolvedMode, null, SystemClock.elapsedRealtime())
                }
                // Chain: ask for this mode's resolution to learn its format.
                if (resolvedMode != null) {
                    // The stored pair is (sequence of the resolution query, mode it was asked
                    // for); a later probe overwrites it, so a response to the older query no
                    // longer matches it.
                    formatRequest.element = client.element.queryRecordResolution(resolvedMode.function) to resolvedMode
                }
            }
        }
        // A resolution response carries the video format. It is matched by the sequence number
        // of the chained request above, or of a startup preset probe.
        if (requestCode == Insta360BleClient.GET_PHOTOGRAPHY_OPTIONS) {
            val pending = formatRequest.element
            // Evaluated before the condition and never short-circuited, so a matching preset probe
            // entry is always consumed, and it can match at most once.
            val startupProbe = presetProbes.remove(address, sequence)
            if ((pending != null && pending.first == sequence) || startupProbe) {
                val optionsPayload = subMessage(payload, 2)
                val fields = optionsPayload?.let { parseVarintFields(it) }
                // The format's wire value is key 31 among the varint fields of sub-message 2; a
                // non-2xx status makes the format null even when the key is present.
                val resolutionWire = fields?.get(31)
                val resolution = when (responseCode) {
                    in 200..299 -> CaptureFormat.formats[resolutionWire]
                    else -> null
                }
                resolutionDiagnostics[address] = "$responseCode/${resolutionWire ?: "—"}"
                // When a response matches both the pending request and a preset probe, the first
                // branch wins and the pending request's mode is stored.
                when {
                    // A request issued with a mode, even if the camera answers without a format.
                    pending != null && pending.first == sequence -> {
                        // The whole entry is replaced, so a failed or unknown format is stored as
                        // null next to the requested mode; clearing the pending request stops a
                        // later response with the same sequence from matching.
                        videoSettings[address] = VideoSettings(pending.second, resolution, SystemClock.elapsedRealtime())
                        formatRequest.element = null
                    }
                    // A startup preset probe only fills in the format when no mode is known;
                    // it does not overwrite a known mode and does not chain again.
                    videoSettings[address]?.mode == null && resolution != null ->
                        videoSettings[address] = VideoSettings(null, resolution, SystemClock.elapsedRealtime())
                }
            }
        }
    }

    override fun onNotification(notificationCode: Int, payload: ByteArray) {
        // Notifications also count as a received frame for the connect-time warning.
        if (!isCurrentClient(address, client)) return
        anyFrameReceived = true
        handleCameraNotification(address, notificationCode, payload)
    }

    override fun onError(message: String) {
        // No current-client check or state change: errors from superseded clients are logged the
        // same way.
        Log.e("Insta360ConnMgr", "[$address] BLE error: $message")
    }
}
