package yo.lib.mp.gl.landscape.core

import screen.RootContainer

/** Takes the user's gestures on the landscape while interactive; it spans the screen's height. */
class LandscapeController(private val root: RootContainer) {
    var isInteractive = true
        private set

    fun setInteractive(value: Boolean) {
        isInteractive = value
    }

    /**
     * Always the root's current height.
     */
    fun getHeight(): Float = root.getHeight()
}
