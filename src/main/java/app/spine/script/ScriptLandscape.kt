package app.spine.script

import yo.lib.mp.gl.landscape.core.Landscape

/** A landscape whose actors act out scenes in its Spine scene. */
abstract class ScriptLandscape : Landscape() {
    /**
     * Each subclass supplies the scene its actors act in.
     */
    abstract fun getSpineScene(): SpineScene
}
