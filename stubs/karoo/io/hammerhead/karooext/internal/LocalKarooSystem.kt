/*
 * Stand-in for the Karoo system service of the device (not rebuilt): it keeps the event consumers
 * that extensions register and delivers events to those whose params match, encoded as
 * defaultJson under "value", as the device does.
 */
package io.hammerhead.karooext.internal

import android.os.Bundle
import io.hammerhead.karooext.aidl.IHandler
import io.hammerhead.karooext.aidl.IKarooSystem
import io.hammerhead.karooext.models.KarooEvent
import io.hammerhead.karooext.models.KarooEventParams
import kotlinx.serialization.serializer

object LocalKarooSystem : IKarooSystem {
    private val consumers = LinkedHashMap<String, Pair<String, IHandler>>()

    override fun addEventConsumer(id: String, params: Bundle, handler: IHandler) {
        consumers[id] = params.getString("value").orEmpty() to handler
    }

    override fun removeEventConsumer(id: String) {
        consumers.remove(id)
    }

    /** Delivers [event] to every consumer registered for [params]. */
    inline fun <reified T : KarooEvent> send(params: KarooEventParams, event: T) =
        deliver(defaultJson.encodeToString(KarooEventParams.serializer(), params), defaultJson.encodeToString(serializer<T>(), event))

    fun deliver(params: String, value: String) {
        consumers.values.filter { it.first == params }.forEach { (_, handler) ->
            handler.onNext(Bundle().apply { putString("value", value) })
        }
    }
}
