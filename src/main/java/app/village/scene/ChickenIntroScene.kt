/*
 * Drives a scripted intro in which the actor appears beside route node 2 holding a chicken in its
 * right hand and then walks a fixed list of nodes. doInit removes the "chicken" attachment on
 * "object", and onStart registers it again on "hand_r". onStart queues its opening commands before
 * calling planRoute, so the opening steps run first, and it calls super.onStart only after the
 * queue is filled.
 */
package app.village.scene

import creature.SkelCreature

class ChickenIntroScene(planner: DogActionPlanner?, obj: SkelCreature) : HomeDoorActor(planner, obj) {

    init {
        directionMode = 0
    }

    override fun planRoute() {
        pendingCmds.add(Pair(MOVE, 9))
        pendingCmds.add(Pair(MOVE, 12))
        pendingCmds.add(Pair(MOVE, 14))
        pendingCmds.add(Pair(MOVE, 15))
        pendingCmds.add(Pair(MOVE, 10))
        pendingCmds.add(Pair(MOVE, 11))
        pendingCmds.add(Pair(MOVE, 13))
        pendingCmds.add(Pair(MOVE, 20))
        pendingCmds.add(Pair(MOVE, 3))
        pendingCmds.add(Pair(MOVE, 2))
        pendingCmds.add(Pair(1004, 0))
        pendingCmds.add(Pair(DELAY, 2000))
        pendingCmds.add(Pair(1005, 0))
    }

    override fun doInit() {
        super.doInit()
        removeAttachment("chicken", "object")
    }

    override fun onStart() {
        val spinePoint = routeFinder.getNode(2).position
        actor.setWorldX(spinePoint.x)
        // The route point's y becomes world Z, two units further on.
        actor.setWorldZ(spinePoint.y + 2.0f)
        // The actor starts fully transparent, and a zero-time spine update applies that without
        // advancing any animation.
        spine.setAlpha(0.0f)
        spine.update(0.0f)
        registerAttachment("object", "hand_r", 0.2f, 180.0f, 0.0f, 0.0f, 0.0f, -20.0f, 0.5f, "chicken")
        handCarry = true
        pendingCmds.add(Pair(1001, 0))
        pendingCmds.add(Pair(1002, 0))
        pendingCmds.add(Pair(DELAY, 1000))
        pendingCmds.add(Pair(1005, 0))
        planRoute()
        super.onStart()
    }
}
