// Stand-in for the engine library's Spine load task: reads the atlas and skeletons from a folder
// (placeholder skeleton data) and ends with a Spine object.
package rs.lib.mp.spine

import java.io.File
import rs.lib.mp.RsError
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.task.Task

class SpineLoadTask(val renderer: Renderer, val path: String, val atlasName: String, val skelPaths: Array<String>) : Task() {
    var obj: SpineObject? = null

    override fun doStart() {
        renderer.post {
            if (!isRunning) return@post
            val missing = (skelPaths.toList() + "$atlasName.atlas").filter { !File(path, it).isFile }
            if (missing.isNotEmpty()) {
                errorFinish(RsError("load", "missing in $path: $missing"))
                return@post
            }
            obj = SpineObject(skelPaths.map { SpineSkeletonData.read(File(path, it)) })
            done()
        }
    }
}
