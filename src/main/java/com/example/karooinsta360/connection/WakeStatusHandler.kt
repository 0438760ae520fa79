/*
 * Handles status strings from one camera wake request by switching to the main handler first.
 * There, any status other than the initial progress string is stored as the wake error, and a
 * reconnect message goes to the camera's cell. Callbacks that belong to a wake request already
 * replaced for that camera are ignored.
 */
package com.example.karooinsta360.connection

import com.example.karooinsta360.connection.Insta360ConnectionManager.clipMessage
import com.example.karooinsta360.connection.Insta360ConnectionManager.handler
import com.example.karooinsta360.connection.Insta360ConnectionManager.WAKE_WINDOW_MS
import com.example.karooinsta360.connection.Insta360ConnectionManager.pendingWakeClips
import kotlin.jvm.internal.Ref

/**
 * Status callback for a wake request started by [Insta360ConnectionManager.wakeCamera].
 * Any status other than the initial one is kept as the wake error, and the
 * camera's cell shows a retry message.
 */
internal class WakeStatusHandler(
    private val address: String,
    private val request: Insta360ConnectionManager.WakeClip,
    private val wakeError: Ref.ObjectRef<String?>,
) : (String) -> Unit {
    override fun invoke(status: String) {
        // Handle the status on the main handler thread.
        handler.post {
            // Stale-callback guard: ignore statuses of a wake request that has
            // since been replaced by another one for this camera.
            if (status != "Wybudzam…" && pendingWakeClips[address] === request) {
                // Each later status overwrites the previous one, so the last status received is
                // the one kept.
                wakeError.element = status
                // Called once per accepted status, each time for the whole wake window.
                clipMessage(address, "Ponawiam połączenie…", WAKE_WINDOW_MS)
            }
        }
    }
}
