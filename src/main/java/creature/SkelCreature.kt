package creature

import creaturedata.SpineCreatureData
import rs.lib.mp.spine.SpineObject
import spine.SpineBodyController
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapeView

/** A landscape actor with a Spine skeleton for a body. */
class SkelCreature(view: LandscapeView, private val data: SpineCreatureData) : LandscapeActor(view, data.spineObject) {
    /**
     * Drives the same Spine object that the actor is built on.
     */
    private val body = SpineBodyController(data.spineObject)

    fun getBody(): SpineBodyController = body

    /** Starts the skeleton playing, with its start clip looping on track 0. */
    fun build() {
        val spine: SpineObject = data.spineObject
        spine.isPlaying = true
        // With no start clip set, nothing is put on track 0, but the skeleton still plays.
        data.startAnimation?.let { spine.setAnimation(0, it, true, false) }
        updatePosition()
    }
}
