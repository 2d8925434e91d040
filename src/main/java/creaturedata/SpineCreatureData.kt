package creaturedata

import rs.lib.mp.spine.SpineObject

/** What a skeleton creature is built from: its Spine object and the clip it starts with. */
class SpineCreatureData(val spineObject: SpineObject) {
    var startAnimation: String? = null
        private set

    /**
     * This is the only writer of startAnimation, so once set it never goes back to null.
     */
    fun setStartAnimation(name: String) {
        startAnimation = name
    }
}
