/*
 * Copies speed readings from a StreamState flow into the extension. Only Streaming states count,
 * and each is stamped with the wall-clock time it arrived.
 */
package com.example.karooinsta360.extension

import io.hammerhead.karooext.models.StreamState
import kotlinx.coroutines.flow.FlowCollector

/** Stores the latest speed value and when it was last streamed. */
internal class SpeedCollector(
    private val extension: Insta360Extension,
) : FlowCollector<StreamState> {

    override suspend fun emit(value: StreamState) {
        // Any other state keeps the last speed and its timestamp, so consumers can tell how old
        // the value is.
        if (value is StreamState.Streaming) {
            extension.latestSpeed = value.dataPoint.singleValue
            extension.lastSpeedStreamingAt = System.currentTimeMillis()
        }
    }
}
