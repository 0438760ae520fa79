/*
 * Stand-in for the Karoo SDK's JSON settings shared by the extension and the Karoo system.
 */
package io.hammerhead.karooext.internal

import kotlinx.serialization.json.Json

val defaultJson = Json { ignoreUnknownKeys = true }
