/*
 * Disabled page that clears the host mask, asks the editor UI for a JPEG from the given source and
 * stores it on the host. A null photo sends the host back; otherwise a MaskLoadTask runs, and when
 * it finishes the page opens the new landscape and finishes.
 */
package app.page

import image.ImageData
import ui.LandscapeEditorUi

class PhotoLoadPage(private val source: LandscapeEditorUi.PhotoSource) : Page() {

    init {
        isEnabled = false
    }

    override fun onStart() {
        host.setMask(null)
        host.getApp().getEditorUi().pickPhoto(source, ImageData.Format.JPEG) {
            host.setPhoto(it)
            if (it == null) {
                host.goBack()
                return@pickPhoto
            }

            val task = MaskLoadTask(host)
            task.setOnFinishCallbackFun {
                if (!isRunning) {
                    return@setOnFinishCallbackFun
                }
                host.openLandscape(task.getLandscapeId())
                finish()
            }
            task.start()
        }
    }

    override fun onStop() {

    }
}
