// Stand-in for the engine library's actor helper: prepares a container of actors for the frame
// loop, which then ticks each actor and keeps those with z-order updates sorted far to near.
package rs.lib.mp.gl.actor

import rs.lib.mp.pixi.DisplayObjectContainer

object ActorHelper {
    fun prepareContainer(container: DisplayObjectContainer) {
        val renderer = container.stage?.renderer ?: throw IllegalStateException("container is not on stage")
        lateinit var frame: (Long) -> Unit
        frame = { dt ->
            if (container.isDisposed) {
                renderer.onFrame.remove(frame)
            } else {
                for (child in container.children.toList()) {
                    if (child is Actor && child.parent == container) child.tick(dt)
                }
                val sorted = container.children.sortedWith(compareBy { if (it is Actor && it.isZOrderUpdateEnabled) -it.worldZ else 0f })
                if (sorted != container.children) {
                    container.children.clear()
                    container.children.addAll(sorted)
                }
            }
        }
        renderer.onFrame.add(frame)
    }
}
