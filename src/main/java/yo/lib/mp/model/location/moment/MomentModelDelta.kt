package yo.lib.mp.model.location.moment

/** What changed in a moment model: the moment itself. */
class MomentModelDelta(var moment: Boolean = false)
