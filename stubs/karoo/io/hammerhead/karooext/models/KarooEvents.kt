/*
 * Stand-in for the Karoo SDK's event models: the events an extension can consume and the params
 * that name each of them to the Karoo system. Only what this extension reads is modelled.
 */
package io.hammerhead.karooext.models

import kotlinx.serialization.Serializable

/** Names an event type (and its arguments) when a consumer registers with the Karoo system. */
@Serializable
sealed class KarooEventParams

@Serializable
sealed class KarooEvent

@Serializable
class RideState : KarooEvent() {
    @Serializable data object Params : KarooEventParams()
}

@Serializable
class Lap : KarooEvent() {
    @Serializable data object Params : KarooEventParams()
}

@Serializable
class UserProfile : KarooEvent() {
    @Serializable data object Params : KarooEventParams()
}

@Serializable
class OnLocationChanged : KarooEvent() {
    @Serializable data object Params : KarooEventParams()
}

@Serializable
class OnGlobalPOIs : KarooEvent() {
    @Serializable data object Params : KarooEventParams()
}

@Serializable
class OnNavigationState : KarooEvent() {
    @Serializable data object Params : KarooEventParams()
}

@Serializable
class OnMapZoomLevel : KarooEvent() {
    @Serializable data object Params : KarooEventParams()
}

@Serializable
class SavedDevices : KarooEvent() {
    @Serializable data object Params : KarooEventParams()
}

@Serializable
class Bikes : KarooEvent() {
    @Serializable data object Params : KarooEventParams()
}

/** The ride profile that the rider has chosen on the Karoo. */
@Serializable
data class ActiveRideProfile(val profile: RideProfile) : KarooEvent() {
    @Serializable data object Params : KarooEventParams()
}

@Serializable
data class RideProfile(val name: String)

@Serializable
class ActiveRidePage : KarooEvent() {
    @Serializable data object Params : KarooEventParams()
}

/** The state of one data stream, such as heart rate, power or speed. */
@Serializable
data class OnStreamState(val state: StreamState) : KarooEvent() {
    @Serializable data class StartStreaming(val dataTypeId: String) : KarooEventParams()
}

@Serializable
sealed class StreamState {
    @Serializable data class Streaming(val dataPoint: DataPoint) : StreamState()
    @Serializable data object Searching : StreamState()
}

@Serializable
data class DataPoint(val singleValue: Double?)

/** The ids of the Karoo's own data types. */
object DataType {
    object Type {
        const val HEART_RATE = "TYPE_HEART_RATE_ID"
        const val POWER = "TYPE_POWER_ID"
        const val SPEED = "TYPE_SPEED_ID"
    }
}
