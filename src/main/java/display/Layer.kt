package display

import app.YoStage
import rs.lib.mp.pixi.Container

/**
 * A layer of the screen with its own size. invalidate() asks for a layout, which runs in the next
 * frame while the layer is on the stage; doStageAdded and doStageRemoved frame its time there.
 */
abstract class Layer : Container() {
    var width = 0f
    var height = 0f
    private var invalid = false
    /**
     * Runs every frame while the layer is attached, but lays out at most once per frame however
     * many invalidate calls came first.
     */
    private val frameListener: (Long) -> Unit = {
        if (invalid) {
            invalid = false
            doLayout()
        }
    }

    /**
     * Throws when the layer is off the stage or the stage is not a YoStage.
     */
    fun requireStage(): YoStage = stage as? YoStage ?: throw IllegalStateException("$name is not on stage")

    fun invalidate() {
        invalid = true
    }

    override fun onAddedToStage() {
        requireStage().renderer.onFrame.add(frameListener)
        doStageAdded()
    }

    override fun onRemovedFromStage() {
        // A layer invalidated while detached keeps its flag and lays out in the first frame after
        // it is added again.
        requireStage().renderer.onFrame.remove(frameListener)
        doStageRemoved()
    }

    protected open fun doStageAdded() {}

    protected open fun doStageRemoved() {}

    protected abstract fun doLayout()
}
