/*
 * Turns a Weather into a WeatherIcon id. Precipitation wins over clouds, and only the sky-only
 * icons change by night.
 */
package yo.lib.mp.model.weather.icon

import yo.lib.mp.model.weather.Weather

/** Picks the icon for a weather, by day or by night. */
class WeatherIconPicker {
    fun pickForDayTime(weather: Weather, isNight: Boolean): Int {
        val precipitation = weather.sky.precipitation
        if (precipitation.isPrecipitation()) {
            val base = if (precipitation.isSnow()) WeatherIcon.SNOW_LIGHT else WeatherIcon.RAIN_LIGHT
            // An unknown intensity gives indexOf -1, which is clamped to 0 and falls to the light
            // icon; heavy snow gives 21 + 2 = 23.
            return base + maxOf(0, listOf("light", "regular", "heavy").indexOf(precipitation.intensity))
        }
        // Any clouds other than overcast or partly, including clear, give the clear icons.
        return when (weather.sky.clouds) {
            "overcast" -> WeatherIcon.OVERCAST
            "partly" -> if (isNight) WeatherIcon.PARTLY_CLOUDY_NIGHT else WeatherIcon.PARTLY_CLOUDY
            else -> if (isNight) WeatherIcon.CLEAR_NIGHT else WeatherIcon.CLEAR
        }
    }
}
