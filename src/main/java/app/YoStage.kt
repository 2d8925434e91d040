package app

import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.Stage

/** The app's stage, one at a time. */
class YoStage(renderer: Renderer) : Stage(renderer) {
    init {
        name = "YoStage"
        instance = this
    }

    companion object {
        lateinit var instance: YoStage
    }
}
