package photo

import image.ImageData
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.model.landscape.LandscapeViewManifest

/** A landscape made of a photo and its sky mask. */
class PhotoLandscape(private val photo: ImageData, private val mask: ImageData?) : Landscape() {
    override fun createView(manifest: LandscapeViewManifest): LandscapeView = PhotoLandscapeView(this, manifest, photo, mask)

    /**
     * setup() makes the view through createView before this runs, so the view here is always a
     * PhotoLandscapeView.
     */
    override fun doSetup() {
        (view as PhotoLandscapeView).loadPhoto()
    }
}
