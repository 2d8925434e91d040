/*
 * Builds the sky mask for the photo that the page host holds and derives the photo landscape's id.
 * All the work runs in one block posted to the thread controller. It reads the photo and either
 * the host's stored mask or the photo itself, turns each pixel into 0xFF for sky or 0 otherwise,
 * and hands the result to the host. getLandscapeId throws until that block has finished.
 */
package app.page

import image.ImageData
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import rs.lib.mp.RsError
import rs.lib.mp.task.Task
import util.Clock

/**
 * Loads the sky mask of the host's photo on the main thread: the host's mask (a grey image, light
 * for sky) or, when it has none, one made from the photo, where bright bluish pixels are sky. The
 * photo landscape's id comes from the photo.
 */
class MaskLoadTask(private val host: PageHost) : Task() {
    private var landscapeId: String? = null

    fun getLandscapeId(): String = landscapeId ?: throw IllegalStateException("mask not loaded")

    override fun doStart() {
        Clock.threadController().post {
            // A task stopped before the posted block runs does nothing.
            if (!isRunning) return@post
            // A missing photo throws from inside the posted block instead of finishing the task
            // with an error.
            val photo = host.getPhoto() ?: throw IllegalStateException("no photo")
            val image = ImageIO.read(ByteArrayInputStream(photo.bytes))
            if (image == null) {
                errorFinish(RsError("photo", "not an image"))
                return@post
            }
            var bytes = host.getMask()
            val source = if (bytes != null) ImageIO.read(ByteArrayInputStream(bytes)) else image
            if (source == null) {
                errorFinish(RsError("mask", "not an image"))
                return@post
            }
            // Pixels are read row by row: index i maps to x = i % width and y = i / width.
            val pixels = ByteArray(source.width * source.height) { i ->
                val rgb = source.getRGB(i % source.width, i / source.width)
                val r = rgb shr 16 and 0xff
                val g = rgb shr 8 and 0xff
                val b = rgb and 0xff
                // A stored mask is sky where the mean of R, G and B is above 127. A photo pixel is
                // sky where blue is above 127 and at least red and green, so (100,150,200) is sky
                // but (210,150,200) is not.
                val sky = if (bytes != null) (r + g + b) / 3 > 127 else b > 127 && b >= r && b >= g
                if (sky) 0xFF.toByte() else 0
            }
            // Only a mask made from the photo is encoded, and it is stored as both the current and
            // the initial mask; a stored mask keeps its own bytes.
            if (bytes == null) {
                bytes = encode(source.width, source.height, pixels)
                host.setMask(bytes)
                host.setInitialMask(bytes)
            }
            host.setMaskImage(ImageData(ImageData.Format.PNG, bytes, source.width, source.height, pixels))
            // The id is the photo bytes' content hash in hex, so the same bytes give the same id.
            landscapeId = "photo:" + Integer.toHexString(photo.bytes.contentHashCode())
            done()
        }
    }

    private fun encode(width: Int, height: Int, pixels: ByteArray): ByteArray {
        val mask = BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY)
        mask.raster.setDataElements(0, 0, width, height, pixels)
        val out = ByteArrayOutputStream()
        ImageIO.write(mask, "png", out)
        return out.toByteArray()
    }
}
