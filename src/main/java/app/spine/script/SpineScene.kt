package app.spine.script

import rs.lib.mp.pixi.Container

/** The container where a landscape's actors act, with the props that scenes show for a while. */
class SpineScene(private val container: Container) {
    fun getContainer(): Container = container

    /** Hides the props that a scene left shown: the stick and the swimming splash. */
    fun reset() {
        for (name in listOf("stick", "splash_loop")) {
            // Props missing from the container are skipped; they are only hidden, never removed.
            container.getChildByNameOrNull(name)?.isVisible = false
        }
    }
}
