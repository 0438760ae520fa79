/*
 * Holds the intent action strings that RecordingToggleReceiver matches to choose a camera command.
 */
package com.example.karooinsta360

object RecordingActions {
    const val ACTION_TOGGLE_ALL = "com.example.karooinsta360.action.TOGGLE_ALL"
    const val ACTION_CLIP_30 = "pl.karoopilot.action.CLIP_30"
    const val ACTION_CLIP_300 = "pl.karoopilot.action.CLIP_300"
    const val ACTION_TIMED_CLIP = "pl.karoopilot.action.TIMED_CLIP"
}
