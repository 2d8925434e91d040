// Stand-in for the engine library's texture atlas: an image and its named frames, read from the
// app's resources (atlas/<name>.png, and atlas/<name>.txt with a line a frame: name x y width
// height), from which sprites are made.
package rs.lib.mp.pixi

import javax.imageio.ImageIO

class Atlas(val texture: Texture, val frames: Map<String, Rectangle>) {
    fun createSprite(name: String): Sprite {
        val frame = frames[name] ?: throw IllegalArgumentException("no frame $name")
        return Sprite(Texture(texture.width, texture.height, texture.pixels, frame))
    }
}

/** Holds an atlas until it is disposed. */
class AtlasHolder(private var atlas: Atlas?) {
    fun requireAtlas(): Atlas = atlas ?: throw IllegalStateException("atlas disposed")

    fun dispose() {
        atlas?.texture?.dispose()
        atlas = null
    }
}

fun loadAtlas(renderer: Renderer, name: String): Atlas {
    val loader = Atlas::class.java.classLoader
    val image = loader.getResourceAsStream("atlas/$name.png")?.use { ImageIO.read(it) } ?: throw IllegalArgumentException("no atlas $name")
    val frames = LinkedHashMap<String, Rectangle>()
    loader.getResourceAsStream("atlas/$name.txt")!!.bufferedReader().readLines().filter { it.isNotBlank() }.forEach {
        val f = it.trim().split(Regex("\\s+"))
        frames[f[0]] = Rectangle(f[1].toFloat(), f[2].toFloat(), f[3].toFloat(), f[4].toFloat())
    }
    return Atlas(Texture(image.width, image.height, image.getRGB(0, 0, image.width, image.height, null, 0, image.width)), frames)
}
