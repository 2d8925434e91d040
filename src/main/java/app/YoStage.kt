package app

import rs.lib.mp.pixi.Atlas
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.loadAtlas

/** The app's stage, one at a time, with the app's image atlas. */
class YoStage(renderer: Renderer) : Stage(renderer) {
    private val imageAtlas by lazy { loadAtlas(renderer, "yo_stage") }

    init {
        name = "YoStage"
        current = this
    }

    fun getAtlas(): Atlas = imageAtlas

    companion object {
        private lateinit var current: YoStage

        val instance: YoStage
            @JvmName("instanceValue") get() = current

        fun getInstance(): YoStage = current
    }
}
