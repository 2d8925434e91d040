// Stand-in for the engine library's sprite tree disk load: reads <path>.png as the texture and
// <path>.bin as the frames (a line a frame: name x y width height) on the renderer's thread.
package rs.lib.mp.pixi

import java.io.File
import java.io.IOException
import javax.imageio.ImageIO
import rs.lib.mp.RsError

class SpriteTreeDiskLoadTask(renderer: Renderer, val path: String, val mode: Int) : SpriteTreeLoadTask(renderer) {
    override fun doStart() {
        renderer.post {
            if (!isRunning) return@post
            try {
                val image = ImageIO.read(File("$path.png")) ?: throw IOException("not an image: $path.png")
                val frames = LinkedHashMap<String, Rectangle>()
                File("$path.bin").readLines().filter { it.isNotBlank() }.forEach { line ->
                    val f = line.trim().split(Regex("\\s+"))
                    frames[f[0]] = Rectangle(f[1].toFloat(), f[2].toFloat(), f[3].toFloat(), f[4].toFloat())
                }
                val texture = Texture(image.width, image.height, image.getRGB(0, 0, image.width, image.height, null, 0, image.width))
                spriteTree = SpriteTree(texture, frames)
                done()
            } catch (e: Exception) {
                errorFinish(RsError("load", e.toString()))
            }
        }
    }
}
