// Stand-in for the engine library's sprite tree load task: a group task that ends with a tree.
package rs.lib.mp.pixi

import rs.lib.mp.task.GroupTask

open class SpriteTreeLoadTask(val renderer: Renderer) : GroupTask() {
    var spriteTree: SpriteTree? = null
}
