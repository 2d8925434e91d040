package landscapecontext

import java.time.Instant
import java.time.ZoneOffset
import yo.lib.mp.model.location.moment.Moment

/** The calendar at the moment's local date: the winter holidays run from 24 December to 7 January. */
class Calendar(private val moment: Moment) {
    fun isHoliday(): Boolean {
        // The UTC offset reads the local milliseconds as they stand, with no second zone shift.
        val date = Instant.ofEpochMilli(moment.getLocalTime()).atOffset(ZoneOffset.UTC)
        // && binds before ||, so this is late December or early January, with both end days
        // included.
        return date.monthValue == 12 && date.dayOfMonth >= 24 || date.monthValue == 1 && date.dayOfMonth <= 7
    }
}
