package yo.lib.mp.model.weather

import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/**
 * What falls from the sky: nothing, rain or snow; how strongly (light, regular, heavy) and how
 * likely (0 to 1, NaN when not given).
 */
class Precipitation(val type: String = "none", val intensity: String = "", val probability: Float = Float.NaN) {
    /**
     * Any type other than "none" counts, including an unknown word.
     */
    fun isPrecipitation(): Boolean = type != "none"

    fun isSnow(): Boolean = type == "snow"
}

/** The sky: its clouds (clear, partly, overcast) and its precipitation. */
class Sky(val clouds: String = "clear", val precipitation: Precipitation = Precipitation()) {
    fun isOvercast(): Boolean = clouds == "overcast"
}

/** The weather at a place and time; onChange tells when it is set anew. */
class Weather(sky: Sky = Sky()) {
    var sky = sky
        private set
    val onChange = Signal<Event>()

    fun setContent(other: Weather) {
        // The sky object is shared with the other weather, not copied; Sky and Precipitation hold
        // only vals.
        sky = other.sky
        // Dispatches even when the new sky equals the old one.
        onChange.dispatch(Event("change"))
    }

    /**
     * Rain and snow come overcast at regular intensity, with a NaN probability.
     */
    companion object {
        /** The weather by its word: clear, overcast, rain or snow. */
        fun of(word: String): Weather = when (word) {
            "clear" -> Weather()
            "overcast" -> Weather(Sky("overcast"))
            "rain", "snow" -> Weather(Sky("overcast", Precipitation(word, "regular")))
            else -> throw IllegalArgumentException("weather: clear, overcast, rain or snow")
        }
    }
}
