// Stand-in for the engine library's Spine object: a display object that plays a skeleton's clips.
// The skeletons come from placeholder skeleton data; nothing is drawn.
package rs.lib.mp.spine

import rs.lib.mp.pixi.Container

open class SpineObject(val skeletons: List<SpineSkeletonData> = emptyList()) : Container() {
    override fun describe(): String =
        super.describe() + " spine=" + skeletons.joinToString(",") { it.name + it.clips.keys.toString() }
}
