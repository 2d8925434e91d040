/*
 * Base class for landscape parts. A Landscape attaches, detaches, plays and disposes each part
 * through its public methods, which check isAttached and then call the protected do-hooks that
 * subclasses override. A part's view, context and renderer are read through its landscape, so the
 * landscape must be set first.
 */
package yo.lib.mp.gl.landscape.core

import landscapecontext.LandscapeContext
import landscapecontext.LandscapeContextDelta
import landscapecontext.computeDistanceColorTransform
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.task.Task

/**
 * A part of a landscape. Its container is the view's container at its path (names joined by "/",
 * each made when missing). Attach, detach, play and context changes reach it through the hooks.
 */
open class LandscapePart(val path: String? = null, var name: String? = null) {
    lateinit var landscape: Landscape
    var isAttached = false
        private set
    var isPlay = false
        private set
    var parallaxDistance = 0f
        private set
    var distance = 0f
        private set

    val view: LandscapeView
        get() = landscape.view
    val context: LandscapeContext
        get() = landscape.context
    val renderer: Renderer
        get() = landscape.renderer
    val vectorScale: Float
        get() = view.vectorScale

    val container: Container
        get() {
            // Walks the path down from the view's container, reusing a child with each segment's
            // name or adding a new Container. For example, "sky/clouds" gives view container, then
            // sky, then clouds. A null or empty path gives the view's container itself. Each read
            // walks the path again.
            var c: Container = view.container
            for (segment in (path ?: "").split("/").filter { it.isNotEmpty() }) {
                c = c.getChildByNameOrNull(segment) as Container? ?: Container(segment).also { c.addChild(it) }
            }
            return c
        }

    fun setParallaxDistance(value: Float) {
        parallaxDistance = value
    }

    fun setDistance(value: Float) {
        distance = value
    }

    fun setDistanceColorTransform(obj: DisplayObject, distance: Float, channel: String = "ground") {
        context.computeDistanceColorTransform(obj.requestColorTransform(), distance, channel)
        obj.applyColorTransform()
    }

    fun createPreloadTask(): Task? = doCreatePreloadTask()

    /**
     * Runs doAttach and then doAfterAttach, and starts play if the view already plays, so a part
     * attached late catches up.
     */
    fun attach() {
        if (isAttached) return
        isAttached = true
        doAttach()
        doAfterAttach()
        if (view.isPlaying) setPlay(true)
    }

    open fun detach() {
        if (!isAttached) return
        doDetach()
        isAttached = false
    }

    /**
     * isPlay is recorded even while detached, but the hook runs only when the part is attached.
     */
    fun setPlay(value: Boolean) {
        isPlay = value
        if (isAttached) doPlay(value)
    }

    fun landscapeContextChange(delta: LandscapeContextDelta) {
        if (isAttached) doLandscapeContextChange(delta)
    }

    /**
     * Detaches before doDispose, so an attached part runs doDetach before it is disposed.
     */
    fun dispose() {
        detach()
        doDispose()
    }

    protected open fun doCreatePreloadTask(): Task? = null

    protected open fun doAttach() {}

    protected open fun doAfterAttach() {}

    protected open fun doDetach() {}

    protected open fun doPlay(isPlay: Boolean) {}

    protected open fun doLandscapeContextChange(delta: LandscapeContextDelta) {}

    protected open fun doDispose() {}
}
