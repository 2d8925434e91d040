package yo.lib.mp.model.landscape

import rs.lib.mp.pixi.Point

/** How a landscape view is placed on the screen: its scale and pan. */
class LandscapeTransform {
    var scale = 1f
    /**
     * The pan has no setter; it changes only through the point that getPan returns.
     */
    private val pan = Point()

    fun getPan(): Point = pan
}
