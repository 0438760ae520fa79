/*
 * Stand-in for the Karoo SDK's KarooSystemService (the Karoo SDK is served by no registry here).
 * It keeps the consumers that the extension adds and, once connected, registers them with the
 * Karoo system. On a Karoo the system is a bound service of the device; here it is the in-process
 * LocalKarooSystem, the stand-in for that service.
 */
package io.hammerhead.karooext

import android.content.Context
import io.hammerhead.karooext.internal.KarooSystemListener
import io.hammerhead.karooext.internal.LocalKarooSystem

class KarooSystemService(private val context: Context) {
    private val listeners = LinkedHashMap<String, KarooSystemListener>()
    private var connected = false

    val packageName: String get() = context.packageName

    /** Connects to the Karoo system and registers every consumer added so far. */
    fun connect(onConnection: ((Boolean) -> Unit)? = null) {
        connected = true
        listeners.values.forEach { it.register(LocalKarooSystem) }
        onConnection?.invoke(true)
    }

    /** Unregisters every consumer from the Karoo system. */
    fun disconnect() {
        if (connected) listeners.values.forEach { it.unregister(LocalKarooSystem) }
        connected = false
    }

    /** Keeps [listener] and registers it at once when connected; returns the id to remove it by. */
    fun addConsumer(listener: KarooSystemListener): String {
        listeners[listener.id] = listener
        if (connected) listener.register(LocalKarooSystem)
        return listener.id
    }

    fun removeConsumer(id: String) {
        val listener = listeners.remove(id) ?: return
        if (connected) listener.unregister(LocalKarooSystem)
    }
}
