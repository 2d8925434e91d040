// Stand-in for the engine library's Spine object: a display object playing a skeleton's clips.
package rs.lib.mp.spine

import rs.lib.mp.pixi.Container

open class SpineObject : Container()
