// Stand-in for the engine library's sprite tree: a texture and its named sprite frames, from
// which display objects are built.
package rs.lib.mp.pixi

class SpriteTree(val texture: Texture, val frames: Map<String, Rectangle>) {
    /** A container holding one sprite a frame, named and placed as the frames are. */
    fun createContainer(): DisplayContainer {
        val c = DisplayContainer()
        for ((name, rect) in frames) {
            c.addChild(Sprite(texture, rect).also {
                it.name = name
                it.x = rect.x
                it.y = rect.y
            })
        }
        return c
    }
}
