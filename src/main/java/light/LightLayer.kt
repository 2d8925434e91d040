package light

import kotlin.random.Random
import time.TimeUtil
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.moment.Moment

/**
 * A layer of window lights. Each light is lit by the local time at the location on its own
 * times, drawn from its frame id: on between 17:00 and 22:00, off one to seven hours later. While
 * playing, a live moment moves the lights on with the frames.
 */
class LightLayer(capacity: Int) : DisplayObject() {
    val sheet = SpriteSheet(capacity)
    private var moment: Moment? = null
    private var locationInfo: LocationInfo? = null
    var isPlaying = false
        private set
    private val frameListener: (Long) -> Unit = { update() }

    /** Which lights are lit, by sheet index. */
    var lit = BooleanArray(0)
        private set

    fun setPlay(value: Boolean) {
        // Returning on an unchanged value keeps the frame listener from being added twice.
        if (isPlaying == value) return
        isPlaying = value
        // Without a stage only the flag changes, and no frame listener is added or removed.
        val renderer = stage?.renderer ?: return
        if (value) renderer.onFrame.add(frameListener) else renderer.onFrame.remove(frameListener)
    }

    fun setMoment(value: Moment) {
        moment = value
        update()
    }

    fun setLocationInfo(value: LocationInfo) {
        locationInfo = value
        update()
    }

    fun litCount(): Int = lit.count { it }

    private fun update() {
        val moment = moment ?: return
        val info = locationInfo
        // The location's time zone, when one is set, takes precedence over the moment's.
        val zone = info?.timeZone ?: moment.timeZone
        val local = TimeUtil.gmtToLocal(moment.getGmt(), zone)
        // This is the minute of the local day, from 0 to 1439.
        val minute = (Math.floorMod(local, 86400000L) / 60000L).toInt()
        lit = BooleanArray(sheet.frames.size) { i -> isLit(sheet.ids[i], minute) }
    }

    private fun isLit(id: Int, minute: Int): Boolean {
        // Seeding with the id gives each light the same on and off times at every update.
        val random = Random(id)
        // The light turns on between minute 1020 and minute 1319, that is 17:00 to 21:59.
        val on = 17 * 60 + random.nextInt(300)
        val off = on + 60 + random.nextInt(360)
        // The second test covers an off time after midnight. For example, on = 1300 and off = 1500
        // also lights minutes 0 to 59.
        return minute >= on && minute < off || minute < off - 1440
    }

    override fun doDispose() {
        // Stopping playback removes the frame listener before the moment is cleared.
        setPlay(false)
        moment = null
    }

    override fun describe(): String =
        super.describe() + " lights=" + sheet.frames.size + " lit=" + litCount() + (if (isPlaying) " playing" else "")
}
