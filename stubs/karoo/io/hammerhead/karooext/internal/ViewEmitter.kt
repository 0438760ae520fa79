/*
 * Stand-in for the Karoo SDK's ViewEmitter: the Karoo hands one to each data field's view and
 * shows every RemoteViews pushed to it; the cancellable runs when the view is closed.
 */
package io.hammerhead.karooext.internal

import android.widget.RemoteViews

interface ViewEmitter {
    fun updateView(view: RemoteViews)
    fun setCancellable(cancellable: () -> Unit)
}
