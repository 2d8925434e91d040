/*
 * Base for landscape display objects that first load a sprite tree from filePath on disk and only
 * then build their visible content. Subclasses say through shouldLoad whether content is wanted.
 * updateActive compares that answer with the active flag and either starts the preload, attaches
 * content from a preload that has already finished, or removes the current content. The preload
 * task is created at most once and reused by later activations. Its finish callback attaches
 * content only while the object is still attached and still wanted. Dispose cancels and releases
 * the preload.
 */
package yo.lib.mp.gl.landscape.core

import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTreeLoadTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent

abstract class PreloadingDisplayObject(private val filePath: String, path: String?, name: String?) :
    LandscapeDisplayObject(path, name) {
    private lateinit var preloadTask: SpriteTreeLoadTask
    /**
     * The shouldLoad result that updateActive last applied; doDetach sets it back to false so the
     * next attach evaluates shouldLoad again.
     */
    private var active = false
    @JvmField
    protected var displayObject: DisplayContainer? = null
    @JvmField
    var scale = 1.0f
    /**
     * The preload may fail, or finish after detach or after shouldLoad() turned false; each check
     * skips attaching in that case.
     */
    private val preloadListener: Task.OnFinishCallback = object : Task.OnFinishCallback {
        override fun onFinish(event: TaskEvent) {
            if (preloadTask.isCancelled || preloadTask.error != null) {
                return
            }
            if (!isAttached) {
                return
            }
            if (!shouldLoad()) {
                return
            }
            attachDisplayObject()
        }
    }

    private fun attachDisplayObject() {
        // Refuses to build a second display object while one is already in the container.
        if (displayObject != null) {
            throw IllegalArgumentException("Failed requirement.")
        }
        val spriteTree = preloadTask.spriteTree
        if (spriteTree == null) {
            throw IllegalStateException("Required value was null.")
        }
        if (!shouldLoad()) {
            throw IllegalArgumentException("Failed requirement.")
        }
        val displayObject = createDisplayObject(spriteTree)
        this.displayObject = displayObject
        this.container.addChild(displayObject)
        onDisplayObjectReady()
    }

    private fun startPreload() {
        // The task is created once; later activations reach its result through checkPreload
        // instead of loading the file again.
        if (this::preloadTask.isInitialized) {
            return
        }
        preloadTask = SpriteTreeDiskLoadTask(this.renderer, filePath, 4).apply {
            onFinishCallback = preloadListener
        }
        preloadTask.start()
    }

    private fun removeDisplayObject() {
        val displayObject = displayObject
        if (displayObject == null) {
            return
        }
        // The subclass clears its references before the object leaves its parent, and a display
        // object without a parent at this point is fatal.
        clearDisplayObject()
        val parent = displayObject.parent
        if (parent == null) {
            throw IllegalStateException("Required value was null.")
        }
        parent.removeChild(displayObject)
        this.displayObject = null
    }

    private fun checkPreload() {
        if (!this::preloadTask.isInitialized) {
            startPreload()
            return
        }
        val preloadingTask = preloadTask
        if (preloadingTask.isRunning) {
            return
        }
        // A failed preload is not restarted, so the object stays empty for as long as this task is
        // kept.
        if (preloadingTask.error != null) {
            return
        }
        // The preload finished earlier, for example before a detach, so its sprite tree is reused
        // at once.
        attachDisplayObject()
    }

    override fun doDetach() {
        if (!active) {
            return
        }
        active = false
        removeDisplayObject()
    }

    override fun doDispose() {
        if (!this::preloadTask.isInitialized) {
            return
        }
        val spriteTreeLoadTask = preloadTask
        if (spriteTreeLoadTask.isRunning) {
            spriteTreeLoadTask.cancel()
        }
        spriteTreeLoadTask.dispose()
    }

    protected fun updateActive() {
        val load = shouldLoad()
        if (this.active == load) {
            return
        }
        this.active = load
        // Example: while active, shouldLoad turns false, so active becomes false and the content
        // is removed; when it turns true again, checkPreload reattaches the content from the same
        // finished preload.
        if (!load) {
            removeDisplayObject()
            return
        }
        checkPreload()
    }

    override fun doAttach() {
        updateActive()
    }

    protected abstract fun onDisplayObjectReady()

    protected abstract fun shouldLoad(): Boolean

    protected abstract fun clearDisplayObject()

    protected abstract fun createDisplayObject(spriteTree: SpriteTree): DisplayContainer

}
