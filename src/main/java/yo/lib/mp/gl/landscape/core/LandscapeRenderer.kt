package yo.lib.mp.gl.landscape.core

import landscapecontext.LandscapeContext
import rs.lib.mp.pixi.Container
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/** Shows a landscape on the screen: its view, its scene container, its sky and its context. */
open class LandscapeRenderer(protected val landscape: Landscape) {
    /**
     * One sky per renderer. Its mask starts enabled.
     */
    private val sky = Sky()

    fun getView(): LandscapeView = landscape.view

    fun getContext(): LandscapeContext = landscape.context

    fun getSky(): Sky = sky

    /**
     * Returns a new Scene over the view's container on each call.
     */
    fun getScene(): Scene = Scene(landscape.view.container)

    /**
     * Returns a new model on each call. getMainInfo looks the landscape's id up in the collection.
     */
    fun getLandscapeModel(): LandscapeModel = LandscapeModel(landscape.info.id)

    class Sky {
        private val model = SkyModel()

        fun getModel(): SkyModel = model
    }

    class SkyModel {
        private val mask = SkyMask()

        fun getMask(): SkyMask = mask
    }

    /** Whether the sky mask cuts the sky out of the landscape. */
    class SkyMask {
        var isEnabled = true
            private set

        fun setEnabled(value: Boolean) {
            isEnabled = value
        }
    }

    class Scene(private val container: Container) {
        fun getContainer(): Container = container
    }

    class LandscapeModel(private val id: String) {
        fun getMainInfo(): LandscapeInfo = LandscapeInfoCollection.get(id)
    }
}
