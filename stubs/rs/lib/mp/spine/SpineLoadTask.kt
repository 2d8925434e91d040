// Stand-in for the engine library's Spine load task: reads the atlas and skeletons (placeholder
// skeleton data) from a folder, or from a zip among the app's assets ("assets://<path>.zip"), on
// the renderer's thread, and ends with a Spine object.
package rs.lib.mp.spine

import java.io.File
import java.util.zip.ZipInputStream
import rs.lib.mp.RsError
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.task.Task

class SpineLoadTask(val renderer: Renderer, val path: String, val atlasName: String, val skelPaths: Array<String>) : Task() {
    var obj: SpineObject? = null

    override fun doStart() {
        renderer.post {
            if (!isRunning) return@post
            val names = skelPaths.toList() + "$atlasName.atlas"
            val files = readFiles(names)
            val missing = names.filter { it !in files }
            if (missing.isNotEmpty()) {
                errorFinish(RsError("load", "missing in $path: $missing"))
                return@post
            }
            obj = SpineObject(skelPaths.map { SpineSkeletonData.read(it.substringBeforeLast('.'), files.getValue(it)) })
            done()
        }
    }

    private fun readFiles(names: List<String>): Map<String, List<String>> {
        if (!path.startsWith("assets://")) {
            return names.map { File(path, it) }.filter { it.isFile }.associate { it.name to it.readLines() }
        }
        val stream = javaClass.classLoader.getResourceAsStream(path.removePrefix("assets://")) ?: return emptyMap()
        val files = HashMap<String, List<String>>()
        ZipInputStream(stream).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                if (entry.name in names) files[entry.name] = zip.readBytes().decodeToString().lines()
            }
        }
        return files
    }
}
