package yo.lib.mp.model.landscape

/** A landscape's description: its name and its views (each with its size and vector scale). */
class LandscapeManifest(var name: String, var views: List<LandscapeViewManifest>)

class LandscapeViewManifest(val id: String, val width: Float, val height: Float, val vectorScale: Float = 1f)
