/*
 * Stand-in for the Karoo SDK's KarooExtension: the service that the Karoo binds, naming the data
 * types it offers.
 */
package io.hammerhead.karooext.extension

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class KarooExtension(val extension: String) : Service() {
    abstract val types: List<DataTypeImpl>

    override fun onBind(intent: Intent?): IBinder? = null
}
