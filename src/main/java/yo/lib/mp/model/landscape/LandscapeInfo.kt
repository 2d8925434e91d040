package yo.lib.mp.model.landscape

import rs.lib.mp.RsError
import rs.lib.mp.task.Task

/** What the app knows of a landscape by its id: its manifest and views. */
class LandscapeInfo(val id: String) {
    var manifest = LandscapeManifest("", emptyList())

    val views: List<LandscapeViewManifest>
        get() = manifest.views

    /** A task that takes the manifest from the main info of this id; it fails when there is none. */
    fun syncToMainInfo(): Task = object : Task() {
        override fun doStart() {
            val main = LandscapeInfoCollection.get(id)
            if (main == null) {
                errorFinish(RsError("notFound", "no main info for landscape $id"))
                return
            }
            manifest = main.manifest
            done()
        }
    }
}
