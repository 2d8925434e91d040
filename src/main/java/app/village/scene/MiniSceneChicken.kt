/*
 * Plays one scene chosen by startState. The actor is placed hidden beside route node 2 and is
 * given a queue of commands. The queue leads either to a found route and back, or straight to the
 * fist scene. setState turns states 2000 to 2006 into one-shot animations on track 0 and stores
 * stateCode. onUpdate watches stateCode and switches to THINKING once that track is finished or
 * missing. setVariant must be called before onStart, because onStart reads variant.
 */
package app.village.scene

import chicken.ScriptChicken
import creature.SkelCreature
import geom.Vector2
import core.TimeConstants
import util.Log
import rs.lib.mp.gl.actor.Actor2d

/**
 * Mini-scene that walks the character out along a route, plays one of several short
 * animations selected by [startState] and walks back.
 */
class MiniSceneChicken(planner: DogActionPlanner?, obj: SkelCreature, private val startState: Int) : HomeDoorActor(planner, obj) {

    /**
     * The array is indexed by state minus 2000, so states 2000 to 2006 map to entries 0 to 6.
     * getMixDuration and getHandCarryAnimation also match names against it.
     */
    private val animNames = arrayOf(
        "mini_scene/forgot_something",
        "mini_scene/it_seemed",
        "mini_scene/look_in_the_sky",
        "mini_scene/pluck_the_mushroom",
        "mini_scene/pluck_a_flower",
        "mini_scene/shake_ones_fist",
        "feed_chicken"
    )

    init {
        directionMode = 0
    }

    // Set via setVariant() after construction; read in onStart().
    private var variant: Int = 0

    fun setVariant(value: Int) {
        variant = value
    }

    override fun getStateName(state: Int): String = when (state) {
        2000 -> "FORGOT"
        2001 -> "IT SEEMS"
        2002 -> "LOOK IN SKY"
        2003 -> "MUSHROOM"
        2004 -> "FLOWER"
        2005 -> "FIST"
        2006 -> "FEED_CHICKEN"
        else -> super.getStateName(state)
    }

    override fun planRoute() {
        // Route is built in onStart()
    }

    /**
     * States below 2000 go to the superclass unchanged. For higher states, stateCode is stored
     * first so onUpdate can track the animation. A state above 2006 only sets stateCode and the
     * argument.
     */
    override fun setState(state: Int, playCount: Int) {
        if (TimeConstants.debug && isDebugEnabled) {
            Log.debug("===" + actor.name + ".setState(" + getStateName(state) + ", " + playCount + ")")
        }
        if (state < 2000) {
            super.setState(state, playCount)
            return
        }
        stateCode = state
        setCmdArg(playCount)
        when (state) {
            2000, 2001, 2002, 2003, 2004 -> {
                // For example, state 2003 plays animNames[3], "mini_scene/pluck_the_mushroom",
                // once.
                playOnTrack(0, animNames[state - 2000], false)
            }
            2005 -> {
                // Instead of walking there, state 2005 puts the actor at node 2's x minus 45, at
                // height -7, turns it to facing 2 and makes it visible. onUpdate resets these
                // values when the track ends.
                val spinePoint = routeFinder.getNode(2).position
                val worldX = spinePoint.x
                val worldY = spinePoint.y
                actor.setWorldX(worldX - 45.0f)
                actor.setWorldY(-7.0f)
                actor.setWorldZ(worldY + 2.0f)
                setFacing(2)
                applyDirection()
                spine.setAlpha(1.0f)
                trackNames[0] = ""
                playOnTrack(0, animNames[state - 2000], false)
                // The door skeleton, if present, plays its own fist animation at the same speed
                // scale. Zeroing velocity keeps the actor still.
                doorSpineObject?.setAnimation(0, "shake one's fist", false, false)?.setTimeScale(speedScale)
                velocity.set(Vector2(0f))
            }
            2006 -> {
                // Notify every chicken in the scene
                for (child in container.queryChildren(query.NameQuery("chicken"))) {
                    val chicken = child as Actor2d
                    // Only chickens that have a script are told about the feeding. The feed
                    // animation starts after all of them have been notified.
                    if (chicken.script != null) {
                        (chicken.script as ScriptChicken).onFeed()
                    }
                }
                playOnTrack(0, animNames[state - 2000], false)
            }
        }
    }

    override fun onStart() {
        val spinePoint = routeFinder.getNode(2).position
        val startX = spinePoint.x
        val startY = spinePoint.y
        actor.setWorldX(startX)
        actor.setWorldZ(startY + 2.0f)
        spine.setAlpha(0.0f)

        val pointIds = listOf(9, 0, 1, 3)
        // startState is an offset, so 0 gives 2000 (FORGOT) and 6 gives 2006 (FEED_CHICKEN).
        val targetState = 2000 + startState
        // variant is used as the delay before the scene starts.
        pendingCmds.add(Pair(DELAY, variant))
        pendingCmds.add(Pair(1001, 0))
        pendingCmds.add(Pair(1002, 0))

        // The fist scene has no route and goes straight to state 2005.
        if (targetState == 2005) {
            pendingCmds.add(Pair(targetState, 0))
        } else {
            val randomPoint = pointIds.random()
            // Feeding always heads for node 20. The other states pick node 9, 0, 1 or 3 at random.
            val targetPoint = if (targetState == 2006) 20 else randomPoint
            val routePath = routeFinder.findRouteFrom(positionWS, targetPoint)
            pendingCmds.add(Pair(1005, 0))
            // Entry 0 is skipped on the way out. The way back runs from size-2 down to 0, so a
            // route [a, b, c] queues MOVE b, MOVE c, the state, MOVE b, MOVE a.
            for (i in 1 until routePath.size) {
                pendingCmds.add(Pair(MOVE, routePath[i]))
            }
            pendingCmds.add(Pair(targetState, 0))
            for (i in routePath.size - 2 downTo 0) {
                pendingCmds.add(Pair(MOVE, routePath[i]))
            }
            pendingCmds.add(Pair(1004, 0))
        }
        // END closes the queue on both branches.
        pendingCmds.add(Pair(END, 0))
        super.onStart()
    }

    override fun onUpdate(deltaMs: Long) {
        super.onUpdate(deltaMs)
        val dt = deltaMs * 0.001f
        when (stateCode) {
            2000, 2001, 2002, 2003, 2004, 2006 -> {
                // dt is deltaMs in seconds. A zero target is applied every frame while the
                // animation plays.
                applyForce(Vector2(0.0f), 4.0f, dt)
                val track = tracks[0]
                if (track == null || track.isComplete) {
                    // Once the one-shot animation completes or its track is gone, the scene hands
                    // off to THINKING.
                    setState(THINKING)
                }
            }
            2005 -> {
                val track = tracks[0]
                if (track == null || track.isComplete) {
                    // Put the actor back where onStart placed it, by route point 2, and hide it
                    // again, undoing the offsets set when entering 2005.
                    val spinePoint = routeFinder.getNode(2).position
                    actor.setWorldX(spinePoint.x)
                    actor.setWorldY(0.0f)
                    actor.setWorldZ(spinePoint.y + 2.0f)
                    spine.setAlpha(0.0f)
                    setState(THINKING)
                }
            }
        }
    }

    override fun getMixDuration(cur: String, next: String): Float {
        // Switching to the fist animation (index 5) uses no blend.
        if (next == animNames[5]) return 0.0f
        return super.getMixDuration(cur, next)
    }

    override fun getHandCarryAnimation(walkAnim: String, isIdle: Boolean): String? {
        for (name in animNames) {
            // While a scene animation is passed as the walk animation, the hand-carry pose is
            // "rotation/rotation" rather than the superclass's choice.
            if (walkAnim == name) return "rotation/rotation"
        }
        return super.getHandCarryAnimation(walkAnim, isIdle)
    }

    companion object
}
