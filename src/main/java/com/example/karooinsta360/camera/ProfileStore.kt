/*
 * Keeps the extension's profiles, the active profile id and the saved cameras in the private
 * "profiles" shared preferences, as JSON lists. A profile may be linked to a Karoo ride profile by
 * name. The screens that add profiles and cameras are not part of this code (README: saving them
 * by hand).
 */
package com.example.karooinsta360.camera

import android.content.Context
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

object ProfileStore {
    private const val PREFS = "profiles"
    private const val KEY_PROFILES = "profiles"
    private const val KEY_ACTIVE_PROFILE = "active_profile_id"
    private const val KEY_CAMERAS = "cameras"
    private val json = Json { ignoreUnknownKeys = true }

    /** An extension profile; [karooProfileName] links it to the Karoo ride profile of that name. */
    @Serializable
    data class Profile(val id: String, val name: String, val karooProfileName: String? = null)

    @Serializable
    data class SavedCamera(val address: String, val name: String)

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun <T> read(context: Context, key: String, item: kotlinx.serialization.KSerializer<T>): List<T> =
        prefs(context).getString(key, null)?.let { json.decodeFromString(ListSerializer(item), it) } ?: emptyList()

    fun profiles(context: Context): List<Profile> = read(context, KEY_PROFILES, Profile.serializer())

    fun findProfileForKarooProfileName(context: Context, name: String): Profile? =
        profiles(context).firstOrNull { it.karooProfileName == name }

    fun getActiveProfileId(context: Context): String? = prefs(context).getString(KEY_ACTIVE_PROFILE, null)

    fun activateProfile(context: Context, id: String) {
        prefs(context).edit().putString(KEY_ACTIVE_PROFILE, id).apply()
    }

    fun savedCameras(context: Context): List<SavedCamera> = read(context, KEY_CAMERAS, SavedCamera.serializer())
}
