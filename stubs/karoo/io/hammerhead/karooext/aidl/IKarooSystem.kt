/*
 * Stand-in for the Karoo SDK's IKarooSystem binder interface of the Karoo system service.
 */
package io.hammerhead.karooext.aidl

import android.os.Bundle

interface IKarooSystem {
    /** [params] holds the event's KarooEventParams as JSON under "value" and the package name. */
    fun addEventConsumer(id: String, params: Bundle, handler: IHandler)
    fun removeEventConsumer(id: String)
}
