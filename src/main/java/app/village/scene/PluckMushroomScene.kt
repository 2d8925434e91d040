/*
 * Runs a scene in which the character walks out, plays a mushroom-plucking animation, grabs a
 * nearby chicken into its hand and walks back. onStart queues the whole command sequence at once,
 * so planRoute adds nothing. setState handles codes from 2000 and passes lower ones to
 * HomeDoorActor. onUpdate follows the pluck animation while stateCode is 2006.
 */
package app.village.scene

import core.TimeConstants
import creature.SkelCreature
import query.NameQuery
import geom.Vector2
import rs.lib.mp.gl.actor.Actor2d
import util.Log

class PluckMushroomScene(
    planner: DogActionPlanner,
    obj: SkelCreature,
) : HomeDoorActor(planner, obj) {
    private var stage = 0

    init {
        setDirectionMode(DIR_DIRECTION_TO_RAW)
        isDebugEnabled = true
    }

    override fun setState(code: Int, cmdArg: Int) {
        if (TimeConstants.debug && isDebugEnabled) {
            Log.debug("===" + actor.name + ".setState(" + getStateName(code) + ", " + cmdArg + ")")
        }
        if (code < 2000) {
            super.setState(code, cmdArg)
            return
        }
        this.stateCode = code
        this.cmdArg = cmdArg
        if (code == 2006) playOnTrack(0, "mini_scene/pluck_the_mushroom", false, false)
    }

    override fun doInit() {
        super.doInit()
        attachSkeletonTrack("chicken", "object")
    }

    override fun onStart() {
        // The actor starts invisible (alpha 0) at route node 2, using the node's y plus 2 as world
        // Z.
        val node = routeFinder.getNode(2)
        val n = node.position
        actor.worldX = n.x
        actor.worldZ = n.y + 2
        spine.setAlpha(0f)
        // Queued order: DELAY, codes 1001, 1002, 1005, the route to node 20, the pluck state 2006,
        // 1006, the route from 20 back to 2, 1004 and END.
        pendingCmds.add(Pair(DELAY, stage))
        pendingCmds.add(Pair(1001, 0))
        pendingCmds.add(Pair(1002, 0))
        pendingCmds.add(Pair(1005, 0))
        addRouteToNode(20)
        pendingCmds.add(Pair(2006, 0))
        pendingCmds.add(Pair(1006, 0))
        addRouteBetween(20, 2)
        pendingCmds.add(Pair(1004, 0))
        pendingCmds.add(Pair(END, 0))
        super.onStart()
    }

    override fun planRoute() {}

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        if (stateCode == 2006) {
            val track1 = tracks[0]
            if (track1 == null) {
                setState(THINKING)
                return
            }
            val frac = (track1).trackTime / (track1).trackDuration
            // The grab happens once the animation passes 40% of its duration; handCarry prevents a
            // second grab on later frames.
            val hasPlucked = frac > 0.4f
            if (hasPlucked && !handCarry) {
                val chickens = container.queryChildren(NameQuery("chicken"))
                for (child in chickens) {
                    val chicken = child as Actor2d
                    // Only the first chicken that has a script and is within 40 units is taken.
                    // Example: chicken at (130, 210) and actor at (100, 200) give d = (30, 10)
                    // with length about 31.6, so it is attached; at scale 0.5 the hand offset is
                    // (15, 5).
                    if (chicken.script == null) continue
                    val scale = actor.scale
                    val d = Vector2(
                        chicken.worldX,
                        chicken.worldZ,
                    ).sub(Vector2(actor.worldX, actor.worldZ))
                    if (d.length() > 40f) continue
                    val d2 = d.mul(scale)
                    container.removeChild(chicken)
                    attachActor("object", "hand_r", 0.2f, 180f, d2.x, d2.y, 0f, -20f, 0.5f, chicken)
                    handCarry = true
                    break
                }
            }
            if ((track1).isComplete) {
                setState(THINKING)
            }
        }
    }

    override fun getHandCarryAnimation(walkAnim: String, joinHand: Boolean): String? {
        return super.getHandCarryAnimation(walkAnim, joinHand)
    }

    override fun getMixDuration(
        cur: String,
        next: String,
    ): Float {
        return super.getMixDuration(cur, next)
    }

    companion object
}
