/*
 * Scripts a swimming outing for the creature. onStart picks one of two ways to reach the water,
 * then queues one or more out-and-back swimming rounds and a walk home, and super.onStart() runs
 * the queue. For codes from 2000 up, setState records the code and argument, starts an animation
 * and sets up motion. onUpdate always runs HomeDoorActor's update first. It then moves the actor
 * or waits for track 0 before returning to THINKING. Child actors named splash and splash_loop,
 * found in the container, show the entry splash and the wake.
 */
package app.village.scene

import creature.SkelCreature
import geom.Vector2
import rs.lib.mp.spine.SpineObject
import util.Log
import core.TimeConstants
import kotlin.math.sign

class SwimmingActor(behaviour: DogActionPlanner?, obj: SkelCreature) : HomeDoorActor(behaviour, obj) {

    /**
     * Queued as the argument of the first DELAY in onStart and reset to 0 right after.
     */
    private var startDelay = 0
    /**
     * Both are set by CMD_ID_SWIM: swimDirection is the signed distance from the argument, and
     * targetX is the x where the swim stops.
     */
    private var targetX = 0f
    private var swimDirection = 0f

    init {
        setDirectionMode(DIR_DIRECTION_TO_RAW)
    }

    override fun setState(code: Int, arg: Int) {
        if (TimeConstants.debug && isDebugEnabled) Log.debug("===" + actor.name + ".setState(" + getStateName(code) + ", " + arg + ")")
        if (code < 2000) {
            super.setState(code, arg)
            return
        }
        setStateCode(code)
        // Stored before the switch, so every code from 2000 up records its code and argument, even
        // one with no branch below.
        setCmdArg(arg)

        when (code) {

            CMD_ID_JUMP -> {
                // Checks the name last played on track 0, so a jump straight after running uses
                // the running take-off.
                if (trackNames[0] == "run/run") {
                    playOnTrack(0, "swimming/jump_after_run", false)
                } else {
                    playOnTrack(0, "swimming/jump_water", false)
                }
            }
            CMD_ID_SURFACE -> {
                // Argument 1 gives facing 2 and any other value gives facing 1; in onStart,
                // SURFACE 1 comes before the +380 swim and SURFACE 0 before the -380 swim.
                setFacing(if (arg != 1) 1 else 2)
                applyDirection()
                playOnTrack(0, "swimming/float", false)
            }
            CMD_ID_IDLE -> {
                setDelayRemaining(arg.toLong())
                playOnTrack(0, "swimming/idle", true)
            }
            CMD_ID_SWIM -> {
                swimDirection = arg.toFloat()
                // For arg 380 starting at x = 100, the swim ends once x reaches 480; the sign of
                // the argument also sets the direction.
                targetX = actor.worldX + swimDirection
                playOnTrack(0, "swimming/swim", true)
                getSplashLoopSpine()?.setAnimation(0, "animation", true, false)
                getSplashLoopSpine()?.alpha = 0.5f
                getSplashLoopSpine()?.visible = true
            }
            CMD_DIVE -> {
                playOnTrack(0, "swimming/dive", false)
            }
            CMD_ID_COME_ASHORE -> {
                velocity.set(Vector2(0f))
                playOnTrack(0, "swimming/get_out_of_water", false)
                playOnTrack(0, "swimming/shake_after_water", false, true)
            }
            CMD_ID_TRY_WATER -> {
                if (random.nextBoolean()) playOnTrack(0, "swimming/testing_water", false)
                else playOnTrack(0, "swimming/testing_water2", false)
            }
            CMD_ID_HOME_RUN_OUT -> {
                setFacing(2)
                applyDirection()
                val gate = routeFinder.getNode(2).getPosition()
                actor.worldX = gate.x
                actor.worldY = 0f
                // Starts at z 457; onUpdate changes z to 455 once the track passes one second.
                actor.worldZ = 457f
                spine.alpha = 1f
                playOnTrack(0, "home_out/home_out_run", false)
                getDoorSpineObject()?.setAnimation(0, "open_home_out_run", false, false)?.timeScale = speedScale
            }
        }
    }

    override fun getMixDuration(cur: String, newAnimation: String): Float {
        // Floating appears with no blend, swimming blends in over 0.5 s and running over 0.3 s;
        // other pairs use HomeDoorActor's values.
        if (newAnimation == "swimming/float") return 0f
        if (newAnimation == "swimming/swim") return 0.5f
        if (newAnimation == "swimming/run") return 0.3f
        return super.getMixDuration(cur, newAnimation)
    }

    override fun hideSplash() {
        super.hideSplash()
        getSplashLoopSpine()?.visible = false
    }

    override fun onStart() {
        val gate = routeFinder.getNode(2).getPosition()
        actor.worldX = gate.x
        actor.worldZ = gate.y + 2f
        spine.alpha = 0f
        // A coin flip chooses between running out of the home and walking to test the water; both
        // paths queue MOVE 18 and then the jump.
        val inOut = random.nextBoolean()
        pendingCmds.add(DELAY to startDelay)
        pendingCmds.add(1001 to 0)
        pendingCmds.add(1003 to 0)
        if (inOut) {
            pendingCmds.add(CMD_ID_HOME_RUN_OUT to 0)
            pendingCmds.add(MODE_RUN to 0)
            pendingCmds.add(MOVE to 18)
            pendingCmds.add(MODE_WALK to 0)
        } else {
            pendingCmds.add(1005 to 0)
            pendingCmds.add(MODE_WALK to 0)
            pendingCmds.add(MOVE to 18)
            pendingCmds.add(CMD_ID_TRY_WATER to 0)
        }
        pendingCmds.add(CMD_ID_JUMP to 0)
        // If the upper bound is exclusive, this gives 1 or 2 rounds. Each round swims +380 and
        // then -380, so a round ends near the x it started from, apart from per-frame overshoot.
        val num = random.nextInt(1, 3)
        for (i in 0 until num) {
            pendingCmds.add(DELAY to random.nextInt(3000, 5000))
            pendingCmds.add(CMD_ID_SURFACE to 1)
            pendingCmds.add(CMD_ID_IDLE to random.nextInt(1000, 5000))
            pendingCmds.add(CMD_ID_SWIM to 380)
            pendingCmds.add(CMD_DIVE to 0)
            pendingCmds.add(DELAY to random.nextInt(3000, 5000))
            pendingCmds.add(CMD_ID_SURFACE to 0)
            pendingCmds.add(CMD_ID_IDLE to random.nextInt(1000, 5000))
            pendingCmds.add(CMD_ID_SWIM to -380)
            pendingCmds.add(CMD_DIVE to 0)
        }
        pendingCmds.add(DELAY to 500)
        pendingCmds.add(CMD_ID_SURFACE to 0)
        pendingCmds.add(CMD_ID_COME_ASHORE to 0)
        pendingCmds.add(MOVE to 2)
        pendingCmds.add(1004 to 0)
        pendingCmds.add(END to 0)
        super.onStart()
        startDelay = 0
    }

    override fun onUpdate(deltaMs: Long) {
        // The base update runs in every state, and the branches below match only codes from 2000
        // up.
        super.onUpdate(deltaMs)
        val deltaSec = deltaMs * 0.001f
        when (stateCode) {
            CMD_ID_JUMP -> {
                applyForce(Vector2(0f), 2f, deltaSec)
                val track = tracks[0]
                if (track == null || track.isComplete) {
                    // When the jump completes, the actor moves 105 units forward in x at once; the
                    // splash is then placed at the new spot and played once.
                    actor.worldX += 105f
                    setState(THINKING)
                    getSplashActor()?.worldX = actor.worldX
                    getSplashActor()?.worldZ = actor.worldZ
                    getSplashSpine()?.setAnimation(0, "animation", false, false)
                }
            }
            CMD_ID_SURFACE -> {
                val track = tracks[0]
                if (track == null || track.isComplete) {
                    setState(THINKING)
                }
            }
            CMD_ID_IDLE -> {
                // Each update counts at most 50 ms, so a long frame does not shorten the idle:
                // 1000 ms at 100 ms frames takes 20 frames, 2000 ms in all.
                delayRemaining -= minOf(50L, deltaMs)
                if (delayRemaining <= 0) {
                    setState(THINKING)
                }
            }
            CMD_ID_SWIM -> {
                // Moves 50 units per second, so a 380-unit swim takes about 7.6 s; the wake stays
                // 35 units behind the actor.
                actor.worldX += sign(swimDirection) * deltaSec * 50f
                getSplashLoopActor()?.worldX = actor.worldX - sign(swimDirection) * 35f
                getSplashLoopActor()?.worldZ = actor.worldZ
                // Leaving the swim hides the wake: visible is set false after a rightward swim and
                // alpha 0 after a leftward one; the next SWIM resets both.
                if (swimDirection > 0 && actor.worldX >= targetX) {
                    setState(THINKING)
                    getSplashLoopSpine()?.visible = false
                } else if (swimDirection < 0 && actor.worldX <= targetX) {
                    setState(THINKING)
                    getSplashLoopSpine()?.alpha = 0f
                }
            }
            CMD_ID_COME_ASHORE -> {

                val track0 = spine.state.getCurrent(0)
                // Drifts left 33 units per second only while the climb-out animation is current,
                // not during the shake queued after it.
                if (track0?.animationName=="swimming/get_out_of_water"){
                    actor.worldX-=deltaSec*33f
                }

                val track = tracks[0]
                // Unlike the other states, a null track keeps the actor waiting here; only a
                // completed track leaves.
                if (track != null && track.isComplete) {
                    setState(THINKING)
                }
            }
            CMD_DIVE -> {
                val track = tracks[0]
                if (track == null || track.isComplete) {
                    setState(THINKING)
                }
            }
            CMD_ID_TRY_WATER -> {
                val track = tracks[0]
                if (track == null || track.isComplete) {
                    setState(THINKING)
                }
            }
            CMD_ID_HOME_RUN_OUT -> {
                val track = tracks[0]
                if (track == null) setState(THINKING)
                else {
                    if (track.trackTime>1f) actor.worldZ = 455f
                    // The state ends once less than 0.6 s remain: for a 2 s track, that is when
                    // trackTime passes 1.4 s, before the animation finishes.
                    val end = track.trackTime + track.trackRemainingTime
                    if (track.isComplete||track.trackTime > end - 0.6f) setState(THINKING)
                }
            }
        }
    }

    private fun getSplashSpine(): SpineObject? {
        // Returns null when there is no child named splash, when it is not a SkelCreature, or when
        // its display object is not a SpineObject; callers use ?. and then skip the splash.
        return getSplashActor()?.getContent()?.getDisplayObject() as? SpineObject
    }

    private fun getSplashActor(): SkelCreature? {
        return container.getChildByNameOrNull("splash") as? SkelCreature
    }

    private fun getSplashLoopSpine(): SpineObject? {
        return getSplashLoopActor()?.getContent()?.getDisplayObject() as? SpineObject
    }

    private fun getSplashLoopActor(): SkelCreature? {
        return container.getChildByNameOrNull("splash_loop") as? SkelCreature
    }

    override fun getStateName(code: Int): String {
        return when (code) {
            CMD_ID_JUMP -> "JUMP"
            CMD_ID_SURFACE -> "SURFACE"
            CMD_ID_IDLE -> "IDLE"
            CMD_ID_SWIM -> "SWIM"
            CMD_DIVE -> "DIVE"
            CMD_ID_COME_ASHORE -> "COME_ASHORE"
            CMD_ID_TRY_WATER -> "TRY_WATER"
            CMD_ID_HOME_RUN_OUT -> "HOME_RUN_OUT"
            else -> super.getStateName(code)
        }
    }

    /**
     * Empty override, so HomeDoorActor's route planning does not run for this actor.
     */
    override fun planRoute() {
    }

    companion object {
        const val CMD_DIVE = 2004
        const val CMD_ID_JUMP = 2000
        const val CMD_ID_SURFACE = 2001
        const val CMD_ID_IDLE = 2002
        const val CMD_ID_SWIM = 2003
        const val CMD_ID_COME_ASHORE = 2005
        const val CMD_ID_TRY_WATER = 2007
        const val CMD_ID_HOME_RUN_OUT = 2008
    }
}
