package yo.lib.mp.model.weather

/** What falls from the sky: nothing, rain or snow. */
class Precipitation(val type: String = "none") {
    fun isPrecipitation(): Boolean = type != "none"

    fun isSnow(): Boolean = type == "snow"
}

/** The sky: overcast or not, and its precipitation. */
class Sky(private val overcast: Boolean = false, val precipitation: Precipitation = Precipitation()) {
    fun isOvercast(): Boolean = overcast
}

/** The weather at the landscape's location. */
class Weather(val sky: Sky = Sky()) {
    companion object {
        /** The weather by its word: clear, overcast, rain or snow. */
        fun of(word: String): Weather = when (word) {
            "clear" -> Weather()
            "overcast" -> Weather(Sky(true))
            "rain", "snow" -> Weather(Sky(true, Precipitation(word)))
            else -> throw IllegalArgumentException("weather: clear, overcast, rain or snow")
        }
    }
}
