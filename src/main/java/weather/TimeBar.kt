package weather

import landscapecontext.LandscapeContext
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.pixi.Container
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.Moment

/**
 * The app's time bar: a day of the moment, from its start at minX over dayWidth pixels, then as
 * much of the next day as its width leaves; its weather layer shows the icons along it and is
 * laid out again when the moment changes.
 */
class TimeBar(private val context: LandscapeContext, private val width: Float, private val dayWidth: Float) : Container("timeBar") {
    private val minX = 0f
    val weatherLayer = WeatherLayer(this)
    /**
     * Kept in a field so that the same listener can be removed later.
     */
    private val contextListener: (DeltaEvent) -> Unit = { weatherLayer.requestRedraw() }

    init {
        weatherLayer.width = width
        addChild(weatherLayer)
    }

    fun getLocation(): Location = context.location

    fun getMoment(): Moment = context.moment

    fun getMinX(): Float = minX

    /** Whether the bar reaches into the next day. */
    fun isNextDayVisible(): Boolean = width > minX + dayWidth

    /**
     * Example: with dayWidth 1440, 6 hours after the day start gives x 360.
     */
    fun timeToX(localTime: Long): Float = minX + (localTime - getMoment().getDayStart()) * dayWidth / 86400000f

    /**
     * The inverse of timeToX. It is computed in double and truncated toward zero.
     */
    fun xToTime(x: Float): Long = getMoment().getDayStart() + ((x - minX) * 86400000.0 / dayWidth).toLong()

    override fun onAddedToStage() {
        // The bar listens for context changes only while it is on stage.
        context.onContextChange.add(contextListener)
    }

    override fun onRemovedFromStage() {
        context.onContextChange.remove(contextListener)
    }
}
