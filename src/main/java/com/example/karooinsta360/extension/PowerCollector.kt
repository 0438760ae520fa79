/*
 * Copies power readings from a StreamState flow into the extension. Only Streaming states count,
 * and each is stamped with the wall-clock time it arrived.
 */
package com.example.karooinsta360.extension

import io.hammerhead.karooext.models.StreamState
import kotlinx.coroutines.flow.FlowCollector

/** Stores the latest power value and when it was last streamed. */
internal class PowerCollector(
    private val extension: Insta360Extension,
) : FlowCollector<StreamState> {

    override suspend fun emit(value: StreamState) {
        // Any other state leaves the previous power value and timestamp as they are, so the
        // timestamp measures staleness.
        if (value is StreamState.Streaming) {
            extension.latestPower = value.dataPoint.singleValue
            extension.lastPowerStreamingAt = System.currentTimeMillis()
        }
    }
}
