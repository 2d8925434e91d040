/*
 * Extends the landscape zip download task so that its content step loads a Spine animation.
 * addContentTasks adds a ThreadTask that, on the landscape's thread controller, builds a
 * SpineLoadTask reading the atlas and skeleton paths from the downloaded dir. The loaded
 * SpineObject is stored in obj only when that inner load succeeds without being cancelled;
 * otherwise obj stays null.
 */
package yo.lib.mp.gl.landscape.core

import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskFactory
import rs.lib.mp.task.ThreadTask

class LandscapeSpineLoadTask(
    landscape: Landscape,
    private val atlasPath: String,
    private val skelPaths: Array<String>,
    fileName: String,
    index: Int
) : LandscapeZipDownloadTask(landscape, fileName, index) {
    var obj: SpineObject? = null

    override fun addContentTasks() {
        add(ThreadTask(
            landscape.threadController,
            object : TaskFactory {
                override fun build(): Task {
                    val innerTask: Task = SpineLoadTask(landscape.renderer, dir.path, atlasPath, skelPaths)
                    innerTask.setOnFinishCallbackFun {
                        val spineLoadTask = it.task as SpineLoadTask
                        if (spineLoadTask.isSuccess && !spineLoadTask.isCancelled) {
                            obj = spineLoadTask.obj
                        }
                    }
                    return innerTask
                }
            }
        ))
    }

}
