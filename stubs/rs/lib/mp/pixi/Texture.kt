// Stand-in for the engine library's GL texture: the image's size and pixels, uploaded nowhere.
package rs.lib.mp.pixi

class Texture(val width: Int, val height: Int, val pixels: IntArray = IntArray(width * height)) {
    var isDisposed = false
        private set

    fun dispose() {
        isDisposed = true
    }
}
