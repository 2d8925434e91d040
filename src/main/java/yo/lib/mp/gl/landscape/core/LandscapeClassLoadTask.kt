/*
 * Loads a landscape by id. doInit looks up a factory in the context's landscape registry, falling
 * back to the village id when the id is unknown, and then adds a LandscapeInfo sync as a child
 * task. When that sync succeeds, its callback builds the landscape, sets it up with the context
 * and info, marks it loaded and adds the landscape's own init task as a further child. doFinish
 * logs the time since startMs once loading reached setup, and disposes the landscape if the task
 * ended cancelled after that point.
 */
package yo.lib.mp.gl.landscape.core

import landscapecontext.LandscapeContext
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import util.Clock
import util.Log
import yo.lib.mp.model.landscape.LandscapeInfo

class LandscapeClassLoadTask(context: LandscapeContext, landscapeId: String) :
    LandscapeLoadTask(context, landscapeId) {
    private lateinit var landscapeInfo: LandscapeInfo
    private var loaded = false

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (loaded) {
            val info = landscape.info
            if (info == null) {
                throw IllegalStateException("Required value was null.")
            }
            Log.info("\"" + info.manifest.name + "\" landscape load time: " + (Clock.now() - startMs) / 1000.0f + " sec")
        }
        // Only a landscape that reached setup is disposed here; one built by the factory but
        // stopped by the disposed checks is not.
        if (isCancelled && loaded) {
            landscape.dispose()
        }
    }

    override fun doInit() {
        super.doInit()
        var landscapeFactory = context.landscapeRegistry.factories.get(landscapeId)
        if (landscapeFactory == null) {
            Log.warning("landscape not found, id=$landscapeId")
            // An unknown id is replaced by the village landscape, and the task keeps going under
            // that id; a missing fallback factory is fatal.
            landscapeId = "com.yowindow.village"
            val registry = context.landscapeRegistry
            landscapeFactory = registry.factories.get(landscapeId)
            if (landscapeFactory == null) {
                throw IllegalStateException("Required value was null.")
            }
        }
        val landscapeInfo = LandscapeInfo(landscapeId)
        this.landscapeInfo = landscapeInfo
        val syncToMainInfo = landscapeInfo.syncToMainInfo()
        syncToMainInfo.onFinishCallback = object : Task.OnFinishCallback {
            override fun onFinish(event: TaskEvent) {
                // A failed sync builds no landscape, so loaded stays false and doFinish neither
                // logs nor disposes.
                if (!syncToMainInfo.isSuccess) {
                    return
                }
                this@LandscapeClassLoadTask.landscape = landscapeFactory.invoke()
                    ?: throw IllegalStateException("Required value was null.")
                if (this@LandscapeClassLoadTask.landscape.isDisposed) {
                    return
                }
                if (this@LandscapeClassLoadTask.context.renderer.isDisposed) {
                    return
                }
                // Setup needs the synced info to list at least one view.
                if (this@LandscapeClassLoadTask.landscapeInfo.views.size == 0) {
                    throw IllegalStateException("Check failed.")
                }
                val landscape = this@LandscapeClassLoadTask.landscape
                landscape.setup(this@LandscapeClassLoadTask.context, this@LandscapeClassLoadTask.landscapeInfo)
                loaded = true
                // The init task is added only after setup has run, because it comes from the
                // landscape that was just set up.
                val initTask = this@LandscapeClassLoadTask.landscape.getInitTask()
                this@LandscapeClassLoadTask.add(initTask, false)
            }
        }
        add(syncToMainInfo, false)
    }

    init {
        name = "LandscapeClassLoadTask, landscapeId=" + landscapeId
    }
}
