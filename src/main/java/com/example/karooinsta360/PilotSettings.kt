/*
 * Keeps the clip length, clip sound flag and auto power-off flag in the private "ace_pilot" shared
 * preferences. Clip length is limited to the fixed durations list.
 */
package com.example.karooinsta360

import android.content.Context

object PilotSettings {
    val durations = listOf(15, 30, 60, 120, 180, 300, 600, 900, 1800)
    /**
     * Shows whole minutes only, so 90 gives "1 min" and 45 gives "45 s".
     */
    fun label(seconds: Int): String = if (seconds < 60) "$seconds s" else "${seconds / 60} min"
    /**
     * A stored value outside durations, such as 45, reads back as the default 60.
     */
    fun seconds(context: Context): Int = context.getSharedPreferences("ace_pilot", Context.MODE_PRIVATE).getInt("clip_seconds", 60).takeIf { it in durations } ?: 60
    /**
     * Throws IllegalArgumentException for a value not in durations, and apply() writes
     * asynchronously.
     */
    fun setSeconds(context: Context, seconds: Int) { require(seconds in durations); context.getSharedPreferences("ace_pilot", Context.MODE_PRIVATE).edit().putInt("clip_seconds", seconds).apply() }
    fun sound(context: Context): Boolean = context.getSharedPreferences("ace_pilot", Context.MODE_PRIVATE).getBoolean("clip_sound", false)
    fun setSound(context: Context, enabled: Boolean) { context.getSharedPreferences("ace_pilot", Context.MODE_PRIVATE).edit().putBoolean("clip_sound", enabled).apply() }
    fun autoPowerOff(context: Context): Boolean = context.getSharedPreferences("ace_pilot", Context.MODE_PRIVATE).getBoolean("auto_power_off", false)
    fun setAutoPowerOff(context: Context, enabled: Boolean) { context.getSharedPreferences("ace_pilot", Context.MODE_PRIVATE).edit().putBoolean("auto_power_off", enabled).apply() }
}
