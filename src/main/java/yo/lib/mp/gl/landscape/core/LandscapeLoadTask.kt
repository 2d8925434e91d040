package yo.lib.mp.gl.landscape.core

import landscapecontext.LandscapeContext
import rs.lib.mp.task.GroupTask
import util.Clock

/** Loads a landscape by id for a landscape context; the landscape is set once it is built. */
open class LandscapeLoadTask(val context: LandscapeContext, var landscapeId: String) : GroupTask() {
    /**
     * Reading this before the landscape is set throws.
     */
    lateinit var landscape: Landscape
    var startMs = 0L
        private set

    override fun doInit() {
        // The start time comes from the app clock, which advances only as frames run.
        startMs = Clock.now()
    }
}
