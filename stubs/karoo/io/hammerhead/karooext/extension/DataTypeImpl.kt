/*
 * Stand-in for the Karoo SDK's DataTypeImpl: one data field that an extension offers, opened by
 * the Karoo with its view's config and an emitter for that view.
 */
package io.hammerhead.karooext.extension

import android.content.Context
import io.hammerhead.karooext.internal.ViewEmitter
import io.hammerhead.karooext.models.ViewConfig

abstract class DataTypeImpl(extension: String, val typeId: String) {
    open fun startView(context: Context, config: ViewConfig, emitter: ViewEmitter) {}
}
