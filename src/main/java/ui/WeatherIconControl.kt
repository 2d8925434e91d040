/*
 * Shows one weather icon sprite from an atlas, scaled by the UI manager's scale. selectWeather
 * picks the icon for day or night, takes the weather's precipitation probability and the intensity
 * tied to the icon, and swaps the sprite. The setters can change time, probability and intensity
 * directly, and describe reports them.
 */
package ui

import app.YoStage
import rs.lib.mp.pixi.Atlas
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.Sprite
import yo.lib.mp.model.weather.Weather
import yo.lib.mp.model.weather.icon.WeatherIcon

/** A weather icon on the time bar: the icon for a weather at a time (GMT), with its precipitation's probability and intensity. */
class WeatherIconControl(private val atlas: Atlas) : Container() {
    var iconId = WeatherIcon.CLEAR
        private set
    private var time = 0L
    private var probability = Float.NaN
    private var intensity = ""
    private var sprite: Sprite? = null

    /**
     * Zero until selectWeather has made a sprite; after that, the frame width times the current UI
     * scale.
     */
    val width: Float
        get() = (sprite?.frame?.width ?: 0f) * YoStage.instance.getUiManager().getScale()

    fun getTime(): Long = time

    fun setTime(value: Long) {
        time = value
    }

    fun getPrecipitationProbability(): Float = probability

    fun setPrecipitationProbability(value: Float) {
        probability = value
    }

    fun getPrecipitationIntensity(): String = intensity

    fun setPrecipitationIntensity(value: String) {
        intensity = value
    }

    /**
     * Removes the previous sprite before adding the new one, so only one icon shows at a time.
     */
    fun selectWeather(weather: Weather, isNight: Boolean) {
        iconId = YoStage.instance.getWeatherIconPicker().pickForDayTime(weather, isNight)
        probability = weather.sky.precipitation.probability
        intensity = WeatherIcon.findPrecipitationIntensity(iconId)
        sprite?.let { removeChild(it) }
        sprite = atlas.createSprite(WeatherIcon.getName(iconId)).also {
            it.setScale(YoStage.instance.getUiManager().getScale())
            addChild(it)
        }
    }

    /**
     * Leaves out probability while it is NaN, its starting value, and leaves out intensity while
     * it is empty.
     */
    override fun describe(): String = super.describe() + " icon=" + iconId + " " + WeatherIcon.getName(iconId) +
        (if (probability.isNaN()) "" else " probability=" + fmt(probability)) + (if (intensity.isEmpty()) "" else " intensity=$intensity")
}
