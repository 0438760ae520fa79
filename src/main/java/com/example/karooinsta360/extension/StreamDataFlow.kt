/*
 * Builds a callback flow of one Karoo data stream's states (heart rate, power, speed), wired like
 * activeRideProfileFlow: a handler decodes each OnStreamState bundle into the flow, and the
 * consumer is added when collection starts and removed when it stops.
 */
package com.example.karooinsta360.extension

import android.os.Bundle
import io.hammerhead.karooext.KarooSystemService
import io.hammerhead.karooext.aidl.IHandler
import io.hammerhead.karooext.aidl.IKarooSystem
import io.hammerhead.karooext.internal.KarooSystemListener
import io.hammerhead.karooext.internal.defaultJson
import io.hammerhead.karooext.models.KarooEventParams
import io.hammerhead.karooext.models.OnStreamState
import io.hammerhead.karooext.models.StreamState
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import timber.log.Timber
import java.util.UUID

/** Flow of the [StreamState]s of the Karoo data type [dataTypeId]. */
internal fun KarooSystemService.streamDataFlow(dataTypeId: String): Flow<StreamState> = callbackFlow {
    val params: KarooEventParams = OnStreamState.StartStreaming(dataTypeId)
    val consumerId = UUID.randomUUID().toString()
    val consumer = object : IHandler.Stub() {
        override fun onNext(bundle: Bundle) {
            bundle.getString("value")
                ?.let { defaultJson.decodeFromString<OnStreamState?>(it) }
                ?.let { trySend(it.state) }
                ?: Timber.w("onNext got [${bundle.getString("value")}] in bundle but couldn't deserialize")
        }

        override fun onError(message: String) {
            Timber.i("KarooSystem: Unhandled error: $message")
            removeConsumer(consumerId)
        }

        override fun onComplete() {
            Timber.i("KarooSystem: Unhandled complete")
            removeConsumer(consumerId)
        }
    }
    val listener = object : KarooSystemListener(consumerId) {
        override fun register(karooSystem: IKarooSystem?) {
            karooSystem?.addEventConsumer(id, Bundle().apply {
                putString("value", defaultJson.encodeToString(KarooEventParams.serializer(), params))
                putString("package", this@streamDataFlow.packageName)
            }, consumer)
        }

        override fun unregister(karooSystem: IKarooSystem?) {
            karooSystem?.removeEventConsumer(id)
        }
    }
    val listenerId = addConsumer(listener)
    awaitClose { removeConsumer(listenerId) }
}
