package util

import rs.lib.mp.event.Signal
import rs.lib.mp.thread.ThreadController

/**
 * The app's clock. It follows the frame clock: the frame loop advances it by each frame's length,
 * so time passes only as frames run; onMinute tells of each minute that it passes, with the time.
 */
object Clock {
    private var timeMs = System.currentTimeMillis()
    private val main by lazy { ThreadController("main") }
    val onMinute = Signal<Long>()

    fun now(): Long = timeMs

    fun advance(ms: Long) {
        val minute = timeMs / 60000L
        timeMs += ms
        // Dispatches at most once per call, even when ms spans several minutes. Example: 59,000
        // advanced by 2,000 reaches 61,000 and dispatches once.
        if (timeMs / 60000L != minute) onMinute.dispatch(timeMs)
    }

    fun setTime(ms: Long) {
        // Setting the time never dispatches onMinute.
        timeMs = ms
    }

    /** The main thread's controller, where loading work is queued. */
    fun threadController(): ThreadController = main
}
