/*
 * Moves a chicken through a loop of waiting and walking, driven by onUpdate with the elapsed ms.
 * While target is null it counts waitMs down. Then it ends a feed, pecks for 1 s, or walks to a
 * random point of the yard. While target is set it steps toward it at 30 units per second. On
 * arrival it eats for 5 to 10 s when feeding, or else stands for 1 to 4 s. onFeed may be called at
 * any time and replaces any walk under way.
 */
package chicken

import creature.SkelCreature
import geom.Vector2
import kotlin.random.Random
import rs.lib.mp.gl.actor.ActorScript
import rs.lib.mp.spine.SpineObject

/**
 * A chicken's script: it roams its yard, stopping to stand or peck, and when fed it goes to the
 * feeding place and eats for a while before it roams again.
 */
class ScriptChicken(private val chicken: SkelCreature, private val yard: Pair<Vector2, Vector2>, private val feedingPlace: Vector2) :
    ActorScript(chicken) {
    private val random = Random(chicken.hashCode())
    private val spine = chicken.content as SpineObject
    private var target: Vector2? = null
    private var waitMs = 0L
    var isFeeding = false
        private set

    override fun onStart() {
        stand()
    }

    /** Called when grandpa feeds the chickens. */
    fun onFeed() {
        isFeeding = true
        walkTo(Vector2(feedingPlace.x + random.nextFloat() * 30f - 15f, feedingPlace.y + random.nextFloat() * 6f))
    }

    override fun onUpdate(dt: Long) {
        val target = target
        if (target == null) {
            waitMs -= dt
            if (waitMs <= 0) {
                if (isFeeding) {
                    isFeeding = false
                    stand()
                } else if (random.nextInt(3) == 0) {
                    spine.setAnimation(0, "peck", false, false)
                    waitMs = 1000
                } else {
                    walkTo(Vector2(yard.first.x + random.nextFloat() * (yard.second.x - yard.first.x),
                        yard.first.y + random.nextFloat() * (yard.second.y - yard.first.y)))
                }
            }
            return
        }
        val position = Vector2(chicken.worldX, chicken.worldZ)
        // dt is in ms, so the step gives 30 units per second; 16 ms moves 0.48.
        val step = dt * 0.001f * 30f
        val delta = target.sub(position)
        // A chicken within one step snaps onto the target, so it never overshoots.
        if (delta.length() <= step) {
            chicken.worldX = target.x
            chicken.worldZ = target.y
            this.target = null
            if (isFeeding) {
                spine.setAnimation(0, "eat", true, false)
                waitMs = 5000L + random.nextInt(5000)
            } else {
                stand()
            }
        } else {
            val move = delta.normalized().mul(step)
            chicken.worldX += move.x
            chicken.worldZ += move.y
        }
    }

    private fun stand() {
        spine.setAnimation(0, "idle", true, false)
        waitMs = 1000L + random.nextInt(3000)
    }

    private fun walkTo(place: Vector2) {
        target = place
        // Direction 2 faces a place to the right, 1 one to the left or straight ahead.
        chicken.direction = if (place.x > chicken.worldX) 2 else 1
        spine.setAnimation(0, "walk", true, false)
    }
}
