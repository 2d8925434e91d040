package yo.lib.mp.model.location.moment

import rs.lib.mp.event.Event
import util.Clock
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.weather.Weather

/**
 * The live moment at a location: its weather, from the forecast interval at the clock's now (or
 * the debug weather), and whether it is night; kept up to date with the location and the clock's
 * minutes while enabled.
 */
class MomentModel(private val location: Location, val name: String) {
    val weather = Weather()
    val weatherController = WeatherController()
    var isNight = false
        private set
    /**
     * The listeners are held in fields so remove() gets the same instances that add() was given.
     */
    private val listener: (Event) -> Unit = { update() }
    private val clockListener: (Long) -> Unit = { update() }
    var isEnabled = false
        set(value) {
            // Without this guard, enabling twice would add each listener twice.
            if (field == value) return
            field = value
            if (value) {
                location.onChange.add(listener)
                Clock.onMinute.add(clockListener)
                // Brings the model up to date at once rather than waiting for the next minute or
                // location change.
                update()
            } else {
                location.onChange.remove(listener)
                Clock.onMinute.remove(clockListener)
            }
        }

    fun dispose() {
        // Removes the listeners; the model can be enabled again afterwards.
        isEnabled = false
    }

    private fun update() {
        val now = Clock.now()
        isNight = location.isNightAtGmt(now)
        // Debug weather takes precedence over the forecast. With no interval at now, weather keeps
        // its last content, though isNight is still updated.
        val live = weatherController.debugWeather ?: location.weather.forecast.findForecastIntervalForGmt(now)?.weather ?: return
        weather.setContent(live)
    }

    inner class WeatherController {
        var debugWeather: Weather? = null
            private set

        fun setDebugWeather(value: Weather?) {
            debugWeather = value
            // While disabled, the new value takes effect at the next enable, which updates.
            if (isEnabled) update()
        }
    }
}
