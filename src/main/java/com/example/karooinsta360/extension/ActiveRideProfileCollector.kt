/*
 * Maps each active Karoo profile event to an extension profile linked by Karoo profile name in
 * ProfileStore and makes it the active one. An unlinked name only logs and keeps the current
 * active profile.
 */
package com.example.karooinsta360.extension

import android.util.Log
import com.example.karooinsta360.camera.ProfileStore
import io.hammerhead.karooext.models.ActiveRideProfile
import kotlinx.coroutines.flow.FlowCollector

/**
 * Watches the active Karoo profile and activates the extension profile linked
 * to it, unless that profile is already the active one.
 */
internal class ActiveRideProfileCollector(
    private val extension: Insta360Extension,
) : FlowCollector<ActiveRideProfile> {

    override suspend fun emit(value: ActiveRideProfile) {
        val karooProfileName = value.profile.name
        val linked = ProfileStore.findProfileForKarooProfileName(extension, karooProfileName)
        when {
            linked == null -> {
                Log.i("Insta360Extension", "Active Karoo profile '$karooProfileName' has no linked profile — leaving active profile as-is")
            }
            // Comparing ids first means a repeated event for a Karoo profile that is already
            // active causes no activateProfile call.
            linked.id != ProfileStore.getActiveProfileId(extension) -> {
                Log.i("Insta360Extension", "Active Karoo profile '$karooProfileName' matches '${linked.name}' — activating it")
                ProfileStore.activateProfile(extension, linked.id)
            }
            else -> Unit
        }
    }
}
