/*
 * Disabled page that opens the editor's sky cutout with the host's current and initial masks. BACK
 * returns to the previous page, while a null result or one equal to the initial mask finishes the
 * page with the mask unchanged. Otherwise the new mask is stored on the host and a MaskLoadTask
 * runs; if the page is still running when it finishes, the landscape is marked for reload,
 * reopened, and the page finishes.
 */
package app.page

import ui.LandscapeEditorUi
import util.Log
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/**
 * Edit a skymask by user cropping
 */
class SkyCutoutPage : Page() {

    init {
        isEnabled = false
    }

    override fun onStart() {
        val sourceMask = host.getMask()
        // A mask must already be on the host, or checkNotNull throws IllegalStateException.
        checkNotNull(sourceMask)

        host.getApp().getEditorUi().openSkyCutout(sourceMask, host.getInitialMask()) { action, maskByteArray ->
            Log.debug("skyCutout maskByteArray.ok: "+(maskByteArray!=null)+", action=${action}")
            if (action == LandscapeEditorUi.Action.BACK) {
                host.goBack()
                return@openSkyCutout
            }

            if (maskByteArray == null) {
                finish()
                return@openSkyCutout
            }
            val oldMask = host.getInitialMask()
            if (oldMask == maskByteArray) {
                finish()
                // means we dont want to change a mask
                return@openSkyCutout
            }
            host.setMask(maskByteArray)
            checkNotNull(host.getMask())
            val task = MaskLoadTask(host)
            task.setOnFinishCallbackFun {
                if (!isRunning) {
                    return@setOnFinishCallbackFun
                }
                LandscapeInfoCollection.get(host.getLandscapeId()).setReloadPending(true)
                host.openLandscape(host.getLandscapeId())
                finish()
            }
            task.start()
        }
    }

    override fun onStop() {

    }

}
