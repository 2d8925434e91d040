package yo.lib.mp.model.location.moment

import time.TimeUtil
import util.Clock

/**
 * A moment of time at a location: live (the clock's now) or a fixed GMT time, seen in the
 * location's time zone (hours from GMT).
 */
class Moment(var timeZone: Float = 0f) {
    /**
     * Negative means live, so setGmt with any negative value makes the moment live.
     */
    private var gmt = -1L

    fun isLive(): Boolean = gmt < 0

    /**
     * A live moment reads the clock on every call, so two calls can return different times.
     */
    fun getGmt(): Long = if (gmt < 0) Clock.now() else gmt

    fun setGmt(value: Long) {
        gmt = value
    }

    fun setLive() {
        gmt = -1L
    }

    /** Local time in ms, as if the location's wall clock were GMT. */
    fun getLocalTime(): Long = TimeUtil.gmtToLocal(getGmt(), timeZone)

    /**
     * Fixes the time, which ends live mode.
     */
    fun setLocalTime(local: Long) {
        gmt = TimeUtil.localToGmt(local, timeZone)
    }

    /** The local time of the start of the moment's local day. */
    fun getDayStart(): Long = Math.floorDiv(getLocalTime(), 86400000L) * 86400000L
}
