/*
 * Loads a sprite tree that is packaged as a zip named fileName_index.zip under dirUrl. doInit adds
 * a ThreadTask on the clock's thread controller that builds a ZipLoadTask. That group either waits
 * for a task from ZipCache and then downloads, or downloads straight away, using a
 * LandscapeZipDownloadTask for the .png and .bin files. After a successful download, a
 * SpriteTreeDiskLoadTask runs on the renderer's thread, and ZipLoadTask copies its sprite tree
 * into this task when it finishes. doRetry builds a fresh thread task. In debug mode a shared map
 * of zip URLs reports when two loads of one zip run for the same renderer.
 */
package yo.lib.mp.gl.landscape.core

import rs.lib.mp.RsError
import rs.lib.mp.event.Signal
import rs.lib.mp.file.FileDir
import rs.lib.mp.file.FileSystemConfig
import rs.lib.mp.file.ZipCache
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTreeLoadTask
import rs.lib.mp.task.GroupTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskFactory
import rs.lib.mp.task.ThreadTask
import util.Clock
import util.ErrorReporter
import util.Log
import core.TimeConstants

class SpriteTreeDownloadTask(
    val landscape: Landscape, val fileName: String, private val index: Int, dirUrl: String, dirPath: String
) :
    SpriteTreeLoadTask(
        landscape.renderer
    ) {
    /**
     * Read only once, by the lazy zipUrl, so it must be set before doInit, toString or doFinish
     * first reads zipUrl.
     */
    var cacheVersion = 0
    /**
     * Passed unchanged as the third argument of the disk load task that is built after the
     * download.
     */
    var state = 2
    @JvmField
    val startEvent = Signal<Any?>()
    private val localDir: FileDir
    private var remoteDir: FileDir? = null
    private var mainThreadTask: ThreadTask? = null
    private var creationStack: RuntimeException? = null
    private var stageName: String? = null
    /**
     * Example: fileName "tree", index 2 and dirUrl "d" give "d/tree_2.zip", or "d/tree_2.zip?5"
     * when cacheVersion is 5.
     */
    private val zipUrl: String by lazy {
        val zipName = fileName + "_" + index + ".zip"
        val zipUrl = "$dirUrl/$zipName"
        when {
            cacheVersion != 0 -> zipUrl + "?" + cacheVersion
            else -> zipUrl
        }
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (TimeConstants.debug) {
            pendingTasks.remove(zipUrl)
        }
        // A cancelled outer task also cancels the thread task if that one is still running.
        if (isCancelled) {
            val ts = mainThreadTask
            if (ts != null && ts.isRunning) {
                Log.info("Before mainThreadTask.cancel()")
                ts.cancel()
            }
        }
        // Cleared so that doRetry's running check passes and a new thread task is built.
        mainThreadTask = null
    }

    override fun doInit() {
        name = "SpriteTreeDownloadTask(), $zipUrl"
        val stage = renderer.stage ?: throw IllegalStateException("Required value was null.")
        if (TimeConstants.debug) {
            creationStack = RuntimeException()
            stageName = stage.name
            // Report when the same zip is already being loaded for the same renderer
            val pending = pendingTasks.get(zipUrl)
            // Renderers are compared by hashCode; a match together with a pending entry is
            // reported as a parallel load and does not stop this task.
            if (pending != null && pending.renderer.hashCode() == renderer.hashCode()) {
                ErrorReporter.addString("stageName", stageName)
                ErrorReporter.addString("zipUrl", zipUrl)
                ErrorReporter.addBoolean("pending.finished", pending.isFinished)
                ErrorReporter.addBoolean("pending.cancelled()", pending.isCancelled)
                ErrorReporter.addString("pending.error", "" + pending.error)
                ErrorReporter.addInt("renderer.hash", renderer.hashCode())
                ErrorReporter.addInt("pending.renderer.hash", pending.renderer.hashCode())
                val pendingStack = pending.creationStack
                if (pendingStack != null) {
                    ErrorReporter.addString("pending.stack", Log.stackTraceOf(pendingStack, true))
                }
                ErrorReporter.report(
                    IllegalStateException("BETA SpriteTreeDownloadTask launched for the same file in parallel")
                )
            }
            // Registered under zipUrl, so a later task for the same URL replaces this entry, and
            // whichever one finishes first removes it.
            pendingTasks.put(zipUrl, this@SpriteTreeDownloadTask)
        }
        val mainTask = ThreadTask(Clock.threadController(), LoadTaskFactory())
        mainTask.name = "SpriteTreeDownloadTask.mainThreadTask, zipUrl=" + zipUrl
        mainTask.onFinishCallback = object : Task.OnFinishCallback {
            override fun onFinish(event: TaskEvent) {
                // Cancelling only the inner thread task also cancels this task, unless this task
                // was already cancelled.
                if (!this@SpriteTreeDownloadTask.isCancelled && mainTask.isCancelled) {
                    this@SpriteTreeDownloadTask.cancel()
                }
            }
        }
        add(mainTask)
        mainThreadTask = mainTask
    }

    override fun doRetry(isManual: Boolean) {
        error = null
        val mainTask = mainThreadTask
        if (mainTask != null && mainTask.isRunning) {
            // A retry while the previous thread task still runs is fatal.
            throw IllegalStateException("mainThreadTask is running.")
        }
        val factory = LoadTaskFactory()
        // The manual flag travels through ZipLoadTask to LandscapeZipDownloadTask.setManual.
        factory.setManual(isManual)
        val thread = ThreadTask(Clock.threadController(), factory)
        thread.name = "SpriteTreeDownloadTask.doRetry().mainThreadTask, zipUrl=" + zipUrl
        add(thread)
        mainThreadTask = thread
    }

    override fun toString(): String {
        return super.toString() + ", zipUrl=" + zipUrl
    }

    init {
        // Construction must happen on the renderer's thread.
        renderer.threadController.checkThread()
        localDir = FileDir(FileSystemConfig.localDirPath, dirPath)
        val remotePath = FileSystemConfig.remoteDirPath
        if (remotePath != null) {
            remoteDir = FileDir(remotePath, dirPath)
        }
        if (TimeConstants.debug) {
            creationStack = RuntimeException()
            val stage = renderer.stage
            if (stage == null) {
                throw IllegalStateException("Required value was null.")
            }
            stageName = stage.name
        }
        // Lets a user retry after an error, which runs doRetry.
        userCanRetryAfterError = true
    }

    companion object {
        /**
         * Shared by all instances and written only in debug mode.
         */
        private var pendingTasks = HashMap<String, SpriteTreeDownloadTask>()
    }

    private inner class LoadTaskFactory : TaskFactory {
        private var manual = false
        fun setManual(value: Boolean) {
            manual = value
        }

        override fun build(): Task {
            return ZipLoadTask(manual)
        }
    }

    private inner class ZipLoadTask(private val manual: Boolean) : GroupTask() {
        private var diskLoadTask: ThreadTask? = null
        private val onFinishListener: Task.OnFinishCallback = object : Task.OnFinishCallback {
            override fun onFinish(event: TaskEvent) {
                // This callback is set only on the LandscapeZipDownloadTask, so the cast holds.
                val task = event.task as LandscapeZipDownloadTask
                if (!task.isSuccess) {
                    return
                }
                if (this@SpriteTreeDownloadTask.renderer.isDisposed) {
                    // A renderer that was disposed during the download ends the group with an
                    // error instead of loading from disk.
                    errorFinish(RsError("error", "Error"))
                    return
                }
                val thread = this@SpriteTreeDownloadTask.renderer.threadController
                val threadTask = ThreadTask(thread, object : TaskFactory {
                    override fun build(): Task {
                        val spriteTreeTask: SpriteTreeLoadTask = SpriteTreeDiskLoadTask(
                            this@SpriteTreeDownloadTask.renderer,
                            task.dir.path + "/" + task.fileName,
                            this@SpriteTreeDownloadTask.state
                        )
                        spriteTreeTask.params = this@SpriteTreeDownloadTask.params
                        return spriteTreeTask
                    }
                })
                add(threadTask)
                diskLoadTask = threadTask
            }
        }

        private fun continueLoad() {
            startZipDownload()
        }

        private fun loadFromCache(): Task? {
            // When ZipCache supplies a task, this group waits for it and then starts its own
            // download from the finish callback, whatever that task's result was.
            val task = ZipCache.getCachedTask() ?: return null
            task.onFinishCallback = object : Task.OnFinishCallback {
                override fun onFinish(event: TaskEvent) {
                    continueLoad()
                }
            }
            return task
        }

        private fun startZipDownload() {
            // This ZipLoadTask is registered with ZipCache before its download is added.
            ZipCache.register(this@ZipLoadTask)
            val task = LandscapeZipDownloadTask(landscape, fileName, index)
            task.setFileNames(listOf(fileName + ".png", fileName + ".bin"))
            task.setManual(manual)
            task.setUrl(zipUrl)
            task.onFinishCallback = onFinishListener
            add(task)
        }

        override fun doInit() {
            name = "LoadTask(), fileName=$fileName"
            val loadTask = loadFromCache()
            if (loadTask != null) {
                add(loadTask)
                return
            }
            startZipDownload()
        }

        override fun doStart() {
            super.doStart()
            startEvent.dispatch(null)
        }

        override fun doFinish(e: TaskEvent) {
            super.doFinish(e)
            if (isSuccess) {
                // A successful group must have run the disk load; a missing thread task is fatal,
                // while a null sprite tree is only reported.
                val threadTask = diskLoadTask
                if (threadTask == null) {
                    throw IllegalStateException("Required value was null.")
                }
                val dlTask = threadTask.innerTask() as SpriteTreeDiskLoadTask
                this@SpriteTreeDownloadTask.spriteTree = dlTask.spriteTree
                if (this@SpriteTreeDownloadTask.spriteTree == null) {
                    ErrorReporter.addString("diskLoadTask.error", dlTask.error?.toString())
                    ErrorReporter.addBoolean("diskLoadTask.isSuccess", dlTask.isSuccess)
                    ErrorReporter.addBoolean("diskLoadTask.isStarted", dlTask.isStarted)
                    ErrorReporter.report(IllegalStateException("spriteTree is null, while isSuccess"))
                }
            }
            // Cleared on every finish, so a ZipLoadTask that finishes again after another download
            // starts with no stale disk task.
            diskLoadTask = null
        }
    }
}
