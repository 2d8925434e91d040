package yo.lib.mp.model.location

import yo.lib.mp.model.weather.Forecast

/** What changed in a location: all of it, its weather (the new forecast) or its info. */
class LocationDelta(var all: Boolean = false, var weather: Forecast? = null, var info: Boolean = false)
