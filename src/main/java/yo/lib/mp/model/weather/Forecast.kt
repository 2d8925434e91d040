package yo.lib.mp.model.weather

import java.io.File
import java.time.Instant

/** A forecast interval: from start to end (GMT ms), with its weather. */
class ForecastInterval(val start: Long, val end: Long, val weather: Weather)

/**
 * A location's forecast: intervals in time order, as the weather server delivers them. Its file
 * has a line an interval: "<start> <end> <clouds> [<rain|snow> <light|regular|heavy> <probability>]",
 * times as ISO instants (2026-12-12T06:00:00Z).
 */
class Forecast(val forecastIntervals: List<ForecastInterval> = emptyList()) {
    /** The index of the interval that holds the time; -1 before the first and after the last. */
    fun findForecastPointIndexForGmt(gmt: Long): Int {
        // Intervals are taken to be in time order. End is exclusive, so the last interval's end
        // already returns -1.
        if (forecastIntervals.isEmpty() || gmt < forecastIntervals[0].start || gmt >= forecastIntervals.last().end) return -1
        // Picks the last interval starting at or before the time; in a gap between intervals this
        // is the earlier one.
        return forecastIntervals.indexOfLast { it.start <= gmt }
    }

    /**
     * An index of -1 gives null through getOrNull.
     */
    fun findForecastIntervalForGmt(gmt: Long): ForecastInterval? = forecastIntervals.getOrNull(findForecastPointIndexForGmt(gmt))

    companion object {
        // Blank lines and lines starting with # are skipped, and fields split on any whitespace.
        // Fewer than three fields throws IndexOutOfBoundsException; a bad time throws
        // DateTimeParseException.
        fun read(file: File): Forecast = Forecast(file.readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map { line ->
            val f = line.trim().split(Regex("\\s+"))
            // Precipitation needs type, intensity and probability together; with four or five
            // fields they are dropped.
            val precipitation = if (f.size >= 6) Precipitation(f[3], f[4], f[5].toFloat()) else Precipitation()
            ForecastInterval(Instant.parse(f[0]).toEpochMilli(), Instant.parse(f[1]).toEpochMilli(), Weather(Sky(f[2], precipitation)))
        })
    }
}

/** The weather of a location: its forecast. */
class LocationWeather {
    var forecast = Forecast()
}
