/*
 * Loads the chicken Spine object once and adds COUNT creatures built on its skeletons to the
 * village's actor layer. Each creature is placed at a random point of a fixed yard rectangle and
 * given a ScriptChicken. The actor layer is reached by casting the view's landscape to
 * VillageLandscape2 on each use, so that cast throws for any other landscape. The disposed flag
 * stops a load that finishes after dispose from adding anything.
 */
package chicken

import app.spine.script.VillageLandscape2
import creature.SkelCreature
import creaturedata.SpineCreatureData
import geom.Vector2
import kotlin.random.Random
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * The village's chickens: loaded from their Spine zip into the actor layer, each roaming the
 * yard with its own script; refresh() scatters them anew, dispose() takes them away.
 */
class ChickenFlock(private val view: LandscapeView) {
    private val chickens = ArrayList<SkelCreature>()
    private val random = Random(view.hashCode())
    /**
     * The two corners of the yard: x comes from the vectors' x and world Z from their y, so
     * chickens land with x in -340..-80 and Z in 430..455.
     */
    private val yard = Pair(Vector2(-340f, 430f), Vector2(-80f, 455f))
    private var disposed = false

    private val container
        get() = (view.landscape as VillageLandscape2).getActorLayer().container

    fun load(path: String) {
        val task = SpineLoadTask(view.renderer, path, "chicken", arrayOf("chicken.skel"))
        task.setOnFinishCallbackFun {
            val obj = task.obj
            if (task.isSuccess && obj != null && !disposed) {
                // Each creature gets its own SpineObject built over the loaded skeletons.
                repeat(COUNT) { add(SpineObject(obj.skeletons)) }
            }
        }
        task.start()
    }

    private fun add(spine: SpineObject) {
        val data = SpineCreatureData(spine)
        data.setStartAnimation("idle")
        val chicken = SkelCreature(view, data)
        chicken.name = "chicken"
        chicken.setZOrderUpdateEnabled(true)
        chicken.setScale(0.1f)
        chickens.add(chicken)
        place(chicken)
        chicken.build()
        container.addChild(chicken)
    }

    private fun place(chicken: SkelCreature) {
        chicken.worldX = yard.first.x + random.nextFloat() * (yard.second.x - yard.first.x)
        chicken.worldZ = yard.first.y + random.nextFloat() * (yard.second.y - yard.first.y)
        // The feeding place is the position of route node 20, read again on each placement.
        val feedingPlace = (view.landscape as VillageLandscape2).getRouteFinder().getNode(20).position
        chicken.runScript(ScriptChicken(chicken, yard, feedingPlace))
    }

    /** Scatters the chickens anew, each with a fresh script. */
    fun refresh() {
        // Each chicken moves to a new random point and gets a new script in place of its old one.
        chickens.forEach { place(it) }
    }

    fun dispose() {
        disposed = true
        for (chicken in chickens) {
            chicken.parent?.removeChild(chicken)
            chicken.dispose()
        }
        chickens.clear()
    }

    companion object {
        const val COUNT = 5
    }
}
