package yo.lib.mp.model

import yo.lib.mp.model.weather.Weather

/**
 * A single process-wide object, so every reader shares the same debugWeather.
 */
object YoModel {
    /** Weather that the live moment shows in place of the real one, for debugging; null for none. */
    var debugWeather: Weather? = null
}
