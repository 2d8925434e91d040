/*
 * Maps icon ids to names and derives the rest from the id's digits. Ids above 10 are
 * precipitation. The tens digit picks rain (1) or snow (2), and the units digit picks light (1),
 * regular (2) or heavy (3). Importance ranks clear below partly cloudy, partly cloudy below
 * overcast, and overcast below any precipitation.
 */
package yo.lib.mp.model.weather.icon

/** The weather icons: ids, names, precipitation and importance (the heavier the weather, the more important). */
object WeatherIcon {
    const val CLEAR = 1
    const val CLEAR_NIGHT = 2
    const val PARTLY_CLOUDY = 3
    const val PARTLY_CLOUDY_NIGHT = 4
    const val OVERCAST = 5
    const val RAIN_LIGHT = 11
    const val RAIN = 12
    const val RAIN_HEAVY = 13
    const val SNOW_LIGHT = 21
    const val SNOW = 22
    const val SNOW_HEAVY = 23

    private val names = mapOf(CLEAR to "clear", CLEAR_NIGHT to "clear_night", PARTLY_CLOUDY to "partly_cloudy",
        PARTLY_CLOUDY_NIGHT to "partly_cloudy_night", OVERCAST to "overcast", RAIN_LIGHT to "rain_light", RAIN to "rain",
        RAIN_HEAVY to "rain_heavy", SNOW_LIGHT to "snow_light", SNOW to "snow", SNOW_HEAVY to "snow_heavy")

    /**
     * getValue throws for an id that is not in the map.
     */
    fun getName(id: Int): String = names.getValue(id)

    /**
     * This works because every sky-only id is below 10, so any id over 10 counts as precipitation.
     */
    fun isPrecipitation(id: Int): Boolean = id > 10

    /** rain or snow; null without precipitation. */
    fun findPrecipitationType(id: Int): String? = when (id / 10) {
        1 -> "rain"
        2 -> "snow"
        else -> null
    }

    /** light, regular or heavy; "" without precipitation. */
    fun findPrecipitationIntensity(id: Int): String = if (isPrecipitation(id)) listOf("light", "regular", "heavy")[id % 10 - 1] else ""

    /**
     * For precipitation the units digit adds to 2, so RAIN_LIGHT (11) gives 3 and SNOW_HEAVY (23)
     * gives 5; both rank above OVERCAST's 2.
     */
    fun getImportanceIndex(id: Int): Int = when (id) {
        CLEAR, CLEAR_NIGHT -> 0
        PARTLY_CLOUDY, PARTLY_CLOUDY_NIGHT -> 1
        OVERCAST -> 2
        else -> 2 + id % 10
    }
}
