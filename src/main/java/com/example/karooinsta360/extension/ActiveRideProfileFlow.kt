/*
 * Builds a callback flow of ActiveRideProfile events by hand from the Karoo system service. A
 * Binder handler decodes each JSON bundle and pushes it into the flow. A KarooSystemListener
 * registers that handler with the system under a random consumer id. The listener is added when
 * collection starts and removed in awaitClose when the collector stops.
 */
package com.example.karooinsta360.extension

import android.os.Bundle
import io.hammerhead.karooext.KarooSystemService
import io.hammerhead.karooext.aidl.IHandler
import io.hammerhead.karooext.aidl.IKarooSystem
import io.hammerhead.karooext.internal.KarooSystemListener
import io.hammerhead.karooext.internal.defaultJson
import io.hammerhead.karooext.models.ActiveRidePage
import io.hammerhead.karooext.models.ActiveRideProfile
import io.hammerhead.karooext.models.Bikes
import io.hammerhead.karooext.models.KarooEventParams
import io.hammerhead.karooext.models.Lap
import io.hammerhead.karooext.models.OnGlobalPOIs
import io.hammerhead.karooext.models.OnLocationChanged
import io.hammerhead.karooext.models.OnMapZoomLevel
import io.hammerhead.karooext.models.OnNavigationState
import io.hammerhead.karooext.models.RideState
import io.hammerhead.karooext.models.SavedDevices
import io.hammerhead.karooext.models.UserProfile
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.serialization.decodeFromString
import timber.log.Timber
import java.util.UUID

/**
 * Flow of [ActiveRideProfile] events from the Karoo system, wired up the same
 * way as the library's consumer flow: registers an event consumer and removes
 * it when the flow is closed.
 */
internal fun KarooSystemService.activeRideProfileFlow(): Flow<ActiveRideProfile> =
    callbackFlow<ActiveRideProfile> {
        // Both callbacks are always null, so the system's error and completion signals are only
        // logged before the consumer is removed.
        val onError: ((String) -> Unit)? = null
        val onComplete: (() -> Unit)? = null

        // The subject is a fixed class, so this always selects ActiveRideProfile.Params and the
        // throwing branch is never taken.
        val params: KarooEventParams = when (ActiveRideProfile::class) {
            RideState::class -> RideState.Params
            Lap::class -> Lap.Params
            UserProfile::class -> UserProfile.Params
            OnLocationChanged::class -> OnLocationChanged.Params
            OnGlobalPOIs::class -> OnGlobalPOIs.Params
            OnNavigationState::class -> OnNavigationState.Params
            OnMapZoomLevel::class -> OnMapZoomLevel.Params
            SavedDevices::class -> SavedDevices.Params
            Bikes::class -> Bikes.Params
            ActiveRideProfile::class -> ActiveRideProfile.Params
            ActiveRidePage::class -> ActiveRidePage.Params
            else -> throw IllegalArgumentException("No default KarooEventParams for ${ActiveRideProfile::class}")
        }

        // This id names the event consumer on the system side and is also the id the handler
        // passes to removeConsumer when an error or completion arrives.
        val consumerId = UUID.randomUUID().toString()

        val consumer = object : IHandler.Stub() {
            override fun onNext(bundle: Bundle) {
                // A missing "value" string, or JSON that decodes to null, falls through to the
                // warning. A failed trySend still returns a non-null ChannelResult, so it is
                // dropped without a log.
                bundle.getString("value")
                    ?.let { defaultJson.decodeFromString<ActiveRideProfile?>(it) }
                    ?.let { obj: ActiveRideProfile -> trySend(obj) }
                    ?: Timber.w("onNext got [${bundle.getString("value")}] in bundle but couldn't deserialize")
            }

            override fun onError(message: String) = onErrorWrapper(message)
            override fun onComplete() = onCompleteWrapper()

            private fun onErrorWrapper(error: String) {
                when (onError) {
                    null -> Timber.i("KarooSystem: Unhandled error: $error")
                    else -> onError(error)
                }
                // Removing the consumer after an error stops further deliveries to this handler,
                // but the flow itself stays open.
                removeConsumer(consumerId)
            }

            private fun onCompleteWrapper() {
                when (onComplete) {
                    null -> Timber.i("KarooSystem: Unhandled complete")
                    else -> onComplete()
                }
                // Completion is handled the same way as an error: it is logged and the consumer is
                // removed.
                removeConsumer(consumerId)
            }
        }

        // Register and unregister take the system binder, which may be null; a null binder makes
        // them do nothing.
        val listener = object : KarooSystemListener(consumerId) {
            override fun register(karooSystem: IKarooSystem?) {
                karooSystem?.addEventConsumer(id, Bundle().apply {
                    // The event params are sent as JSON under "value", alongside this service's
                    // package name, so the system knows which event type to stream.
                    putString("value", defaultJson.encodeToString(KarooEventParams.serializer(), params))
                    putString("package", this@activeRideProfileFlow.packageName)
                }, consumer)
            }

            override fun unregister(karooSystem: IKarooSystem?) {
                karooSystem?.removeEventConsumer(id)
            }
        }

        // awaitClose suspends until the collector cancels or the channel closes, then removes the
        // listener through the id returned here.
        val listenerId = addConsumer(listener)
        awaitClose { removeConsumer(listenerId) }
    }
