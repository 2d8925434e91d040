package spine

import rs.lib.mp.spine.SpineObject

/** The body of a skeleton creature: its Spine object. */
class SpineBodyController(val spine: SpineObject) {
    /** The Spine object, as the creature's spine container holds it. */
    val child: SpineObject
        get() = spine

    fun getSpineObject(): SpineObject = spine
}
