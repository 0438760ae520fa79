/*
 * Stand-in for the Karoo SDK's ViewConfig: the size and placement of a data field on the ride
 * screen, as the Karoo hands it to the field's view.
 */
package io.hammerhead.karooext.models

data class ViewConfig(
    /** Columns and rows that the field spans. */
    val gridSize: Pair<Int, Int>,
    /** Width and height in pixels. */
    val viewSize: Pair<Int, Int>,
    /** The Karoo's text size for the field, in sp. */
    val textSize: Int,
    val alignment: Alignment,
) {
    enum class Alignment { LEFT, CENTER, RIGHT }
}
