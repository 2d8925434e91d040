package app

import rs.lib.mp.pixi.Atlas
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.loadAtlas
import yo.lib.mp.model.weather.icon.WeatherIconPicker

/** The app's stage, one at a time, with the app's image atlas, UI settings and weather icon picker. */
class YoStage(renderer: Renderer) : Stage(renderer) {
    /**
     * The atlas is loaded on the first getAtlas call.
     */
    private val imageAtlas by lazy { loadAtlas(renderer, "yo_stage") }
    private val uiManager = UiManager()
    private val weatherIconPicker = WeatherIconPicker()

    init {
        name = "YoStage"
        // Each new stage replaces the instance. Reading the instance before any stage exists
        // throws.
        current = this
    }

    fun getAtlas(): Atlas = imageAtlas

    fun getUiManager(): UiManager = uiManager

    fun getWeatherIconPicker(): WeatherIconPicker = weatherIconPicker

    companion object {
        private lateinit var current: YoStage

        val instance: YoStage
            /**
             * Renamed for the JVM so it does not clash with getInstance().
             */
            @JvmName("instanceValue") get() = current

        fun getInstance(): YoStage = current
    }
}
