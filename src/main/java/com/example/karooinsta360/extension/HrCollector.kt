/*
 * Copies heart-rate readings from a StreamState flow into the extension. Only Streaming states
 * count, and each is stamped with the wall-clock time it arrived.
 */
package com.example.karooinsta360.extension

import io.hammerhead.karooext.models.StreamState
import kotlinx.coroutines.flow.FlowCollector

/** Stores the latest heart-rate value and when it was last streamed. */
internal class HrCollector(
    private val extension: Insta360Extension,
) : FlowCollector<StreamState> {

    override suspend fun emit(value: StreamState) {
        // Any other state leaves the last value and its timestamp unchanged, so the timestamp
        // shows how old the reading is.
        if (value is StreamState.Streaming) {
            extension.latestHr = value.dataPoint.singleValue
            extension.lastHrStreamingAt = System.currentTimeMillis()
        }
    }
}
