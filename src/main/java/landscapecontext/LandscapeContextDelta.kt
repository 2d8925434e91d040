package landscapecontext

import yo.lib.mp.model.location.moment.MomentModelDelta

/** What changed in the landscape context: all of it, the moment, the time, or the light. */
class LandscapeContextDelta(
    var all: Boolean = false,
    var momentModelDelta: MomentModelDelta? = null,
    var timeChanged: Boolean = false,
    var light: Boolean = false
)
