/*
 * Stand-in for the Karoo SDK's IHandler binder interface: how the Karoo system hands events to a
 * consumer, each encoded as JSON under "value" in a Bundle.
 */
package io.hammerhead.karooext.aidl

import android.os.Bundle

interface IHandler {
    fun onNext(bundle: Bundle)
    fun onError(message: String)
    fun onComplete()

    abstract class Stub : IHandler
}
