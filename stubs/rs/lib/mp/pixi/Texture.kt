// Stand-in for the engine library's GL texture: the image's size and pixels, uploaded nowhere.
package rs.lib.mp.pixi

class Texture(val width: Int, val height: Int, val pixels: IntArray = IntArray(width * height)) {
    var isDisposed = false
        private set
    var boundUnit = -1
        private set

    fun isReady(): Boolean = !isDisposed

    fun bind(unit: Int) {
        boundUnit = unit
    }

    fun dispose() {
        isDisposed = true
    }
}
