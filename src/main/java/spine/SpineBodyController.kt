package spine

import rs.lib.mp.spine.SpineObject

/** The body of a skeleton creature: its Spine object. */
class SpineBodyController(val spine: SpineObject)
