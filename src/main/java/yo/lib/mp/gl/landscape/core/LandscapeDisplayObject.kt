package yo.lib.mp.gl.landscape.core

/** A landscape part that shows a display object of its own in its container. */
open class LandscapeDisplayObject(path: String?, name: String?) : LandscapePart(path, name)
