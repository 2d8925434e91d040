/*
 * Shows a photo landscape. loadPhoto starts a task that decodes the photo on the renderer's thread
 * and adds it as a sprite beneath the container's other children. The task is kept while it runs,
 * and the mask is only held and returned.
 */
package photo

import image.ImageData
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import rs.lib.mp.RsError
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.Texture
import rs.lib.mp.task.Task
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.model.landscape.LandscapeViewManifest

/** The view of a photo landscape: the photo, loaded on the renderer's thread, and its sky mask. */
class PhotoLandscapeView(landscape: Landscape, manifest: LandscapeViewManifest, private val photo: ImageData, private val mask: ImageData?) :
    LandscapeView(landscape, manifest) {
    private var photoLoadTask: Task? = null

    fun getMask(): ImageData? = mask

    /** The photo's load task while it runs, else null. */
    fun getPhotoLoadTask(): Task? = photoLoadTask

    fun loadPhoto() {
        val task = object : Task() {
            override fun doStart() {
                renderer.post {
                    val image = ImageIO.read(ByteArrayInputStream(photo.bytes))
                    // ImageIO.read gives null for bytes no reader knows, so the task fails and no
                    // sprite is added.
                    if (image == null) {
                        errorFinish(RsError("photo", "not an image"))
                        return@post
                    }
                    val texture = Texture(image.width, image.height, image.getRGB(0, 0, image.width, image.height, null, 0, image.width))
                    // Index 0 puts the photo behind the view's other children.
                    container.addChildAt(Sprite(texture).apply { name = "photo" }, 0)
                    done()
                }
            }
        }
        // Clears the field when the task finishes, so getPhotoLoadTask then returns null.
        task.onFinishSignal.add { photoLoadTask = null }
        photoLoadTask = task
        task.start()
    }
}
