package yo.lib.mp.gl.landscape.core

import rs.lib.mp.task.GroupTask
import util.Clock
import vc.DistanceColors

/** Loads a landscape by id for a landscape context; the landscape is set once it is built. */
open class LandscapeLoadTask(val context: DistanceColors, var landscapeId: String) : GroupTask() {
    lateinit var landscape: Landscape
    var startMs = 0L
        private set

    override fun doInit() {
        startMs = Clock.now()
    }
}
