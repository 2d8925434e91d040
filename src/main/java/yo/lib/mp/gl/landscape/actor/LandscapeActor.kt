package yo.lib.mp.gl.landscape.actor

import core.TimeConstants
import landscapecontext.LandscapeContext
import rs.lib.mp.gl.actor.Actor2d
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.spine.SpineObject
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * An actor in a landscape view: shown where the view's projection puts its world place, at the
 * scale of its depth. Spine content that plays moves on with the frames; while the view does not
 * play, the actor and its clips stand still.
 */
open class LandscapeActor(val landscapeView: LandscapeView, content: DisplayObject) : Actor2d(content) {
    val context: LandscapeContext
        get() = landscapeView.context

    override fun setScreenX(x: Float) {
        // Screen x is turned back into world x at the actor's current depth.
        worldX = landscapeView.projection.unprojectX(x, worldZ)
    }

    override fun tick(dt: Long) {
        // Returns before the base tick, so neither the actor nor its Spine clip moves while the
        // view is paused.
        if (!landscapeView.isPlaying) return
        val spine = content as? SpineObject
        // dt is in ms, turned into seconds and then scaled. Example: 16 ms at scale 1 gives 0.016.
        if (spine != null && spine.isPlaying) spine.update(dt * 0.001f * TimeConstants.timeScale)
        super.tick(dt)
    }

    override fun updatePosition() {
        val projection = landscapeView.projection
        val p = projection.project(geom.Vector3(worldX, worldY, worldZ))
        setPosition(p.x, p.y)
        // The actor's own scale times the projection's scale at its depth.
        val s = scale * projection.getScale(worldZ)
        setScaleX(s)
        setScaleY(s)
    }
}
