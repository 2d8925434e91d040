package landscapecontext

import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest

/** The landscapes that the app can open: a factory for each id, and its main info. */
class LandscapeRegistry {
    /**
     * A factory may return null instead of a landscape.
     */
    val factories = HashMap<String, () -> Landscape?>()

    fun register(id: String, manifest: LandscapeManifest, factory: () -> Landscape?) {
        // Registering the same id again replaces its factory and the manifest on that id's shared
        // info.
        factories[id] = factory
        LandscapeInfoCollection.get(id).manifest = manifest
    }
}
