package time

import util.Clock

/** Times in ms: GMT, or local (as if the local wall clock were GMT). */
object TimeUtil {
    fun gmtNow(): Long = Clock.now()

    fun localNow(timeZone: Float): Long = gmtToLocal(gmtNow(), timeZone)

    /**
     * timeZone is in hours. 5.5 adds 19,800,000 ms.
     */
    fun gmtToLocal(gmt: Long, timeZone: Float): Long = gmt + (timeZone * 3600000L).toLong()

    fun localToGmt(local: Long, timeZone: Float): Long = local - (timeZone * 3600000L).toLong()

    /** The start of the day that holds the time. */
    fun trimToDay(time: Long): Long = Math.floorDiv(time, 86400000L) * 86400000L
}
