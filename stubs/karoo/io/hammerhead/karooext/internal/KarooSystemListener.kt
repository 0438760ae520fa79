/*
 * Stand-in for the Karoo SDK's KarooSystemListener: a consumer that KarooSystemService registers
 * with the Karoo system once connected.
 */
package io.hammerhead.karooext.internal

import io.hammerhead.karooext.aidl.IKarooSystem

abstract class KarooSystemListener(val id: String) {
    abstract fun register(karooSystem: IKarooSystem?)
    abstract fun unregister(karooSystem: IKarooSystem?)
}
