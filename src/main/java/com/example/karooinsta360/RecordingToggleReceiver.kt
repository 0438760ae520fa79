/*
 * Turns broadcast intents into camera commands. Each broadcast first makes sure the connection
 * manager is started, then dispatches on the action string.
 */
package com.example.karooinsta360

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.example.karooinsta360.connection.Insta360ConnectionManager

class RecordingToggleReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Runs before every dispatch, even for unmatched actions.
        Insta360ConnectionManager.ensureStarted(context)
        when (intent.action) {
            // Passes no length, unlike the 30 and 300 second actions below.
            RecordingActions.ACTION_TIMED_CLIP -> Insta360ConnectionManager.toggleTimedClip(context)
            RecordingActions.ACTION_CLIP_30 -> Insta360ConnectionManager.toggleTimedClip(context, 30)
            RecordingActions.ACTION_CLIP_300 -> Insta360ConnectionManager.toggleTimedClip(context, 300)
            // The two wake actions below differ only in the record flag, and an action matching no
            // branch runs no command.
            RecordingActions.ACTION_TOGGLE_ALL -> Insta360ConnectionManager.toggleAllCameras(context)
            "camera_wake_record" -> Insta360ConnectionManager.wakeSavedCamera(context, record = true)
            "camera_wake" -> Insta360ConnectionManager.wakeSavedCamera(context, record = false)
            "camera_stop" -> Insta360ConnectionManager.stopFromField(context)
            "camera_record" -> Insta360ConnectionManager.startAllCameras(context)
        }
    }
}
