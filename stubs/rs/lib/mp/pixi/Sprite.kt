// Stand-in for the engine library's sprite: a frame of a texture. Draws nothing.
package rs.lib.mp.pixi

open class Sprite(val texture: Texture?, val frame: Rectangle? = null) : DisplayObject() {
    /** How the sprite is blended: 0 normal, 1 additive. */
    private var mode = 0

    fun getMode(): Int = mode

    fun setMode(value: Int) {
        mode = value
    }
}
