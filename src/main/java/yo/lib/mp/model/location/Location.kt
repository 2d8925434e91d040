package yo.lib.mp.model.location

import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import time.TimeUtil
import yo.lib.mp.model.weather.Forecast
import yo.lib.mp.model.weather.LocationWeather

/** The location that the app shows: its info and weather; onChange tells of their changes with a LocationDelta. */
class Location(var info: LocationInfo) {
    val weather = LocationWeather()
    val onChange = Signal<Event>()

    /** Night is from 21:00 to 6:00 local time. */
    fun isNightAtGmt(gmt: Long): Boolean {
        // floorMod keeps the hour in 0..23 even for times before 1970. Local 22:30 is 81000000 ms
        // into the day, so the hour is 22: night.
        val hour = Math.floorMod(TimeUtil.gmtToLocal(gmt, info.timeZone), 86400000L) / 3600000L
        return hour < 6 || hour >= 21
    }

    fun setForecast(forecast: Forecast) {
        weather.forecast = forecast
        // The delta carries the new forecast itself as weather, with all and info left false.
        onChange.dispatch(DeltaEvent(LocationDelta(weather = forecast)))
    }
}
