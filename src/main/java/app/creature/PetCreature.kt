/*
 * Drives a scripted Spine pet that enters from one screen edge, then wanders between route nodes
 * and plays randomly chosen idle animations. Custom state codes 1000–1011 go through setState,
 * which starts a clip on track 0. onUpdate then applies that state's force each frame and returns
 * to THINKING once the track completes. planRoute queues an idle sequence and a route to a random
 * node, while getCurrentSpeed lets idle clips move the body only during part of their playback.
 */
package app.creature

import app.spine.script.ScriptSpineBase
import chance.WeightedChoice
import collection.ListUtils
import geom.Vector2
import geom.Vector3
import numeric.NumberUtil
import random.RandomFactory
import random.RandomSource
import rs.lib.mp.pixi.Point
import creature.SkelCreature
import terrain.surfaceTypeAt
import util.Clock
import util.DirectionUtil
import util.Log
import kotlin.math.max
import kotlin.math.min

/**
 * side picks the entry edge in onStart: 0 places the pet beyond the right edge, 1 beyond the left,
 * and any other value queues no placement or MOVE command.
 */
class PetCreature(skelCreature: SkelCreature, private val side: Int) : ScriptSpineBase(skelCreature) {
    /**
     * Argument of the first DELAY command that onStart queues; nothing shown changes it from 0.
     */
    private var startAction = 0
    private val runSpeed = 100f
    private val walkSpeed = 48f
    /**
     * Returned by getDefaultSpeed, which idle states use as the acceleration while their clip is
     * moving the pet.
     */
    private val turnSpeed = 2f
    /**
     * Node indices from which queueRandomIdle draws the next route target.
     */
    private val idleActionIds = listOf(5, 23, 1, 18, 2, 7, 8, 9, 12, 20)

    init {
        setDirectionMode(DIR_RAW_TO_DIRECTION)
        setDampingFactor(1f)
        setStartSpeed(1f)
        setEndSpeed(1f)
        // A multiplier between 0.9 and 1.1, so pets walk at slightly different speeds.
        setWalkSpeed(RandomSource.shared.nextFloat() * 0.2f + 0.9f)
    }

    /**
     * When the surface under the pet is type 2, the pet's Z is lowered to the nearest route
     * point's y at most, unless that y is below 0.1.
     */
    private fun clampToGround() {
        val p = positionWS
        val waterLevel = routeFinder.surfaceTypeAt(p)
        if (waterLevel == 2) {
            val cp = routeFinder.nearestPoint(p)
            if (cp.y < 0.1f) {
                return
            }
            actor.setWorldZ(min(actor.getWorldZ(), cp.y))
        }
    }

    private fun queueRandomIdle(random: RandomSource) {
        // The weights total 9, so choice 0 has a 2/9 chance and queues no animation, only the
        // route below.
        val actionId = WeightedChoice(
            Pair(2.0f, 0),
            Pair(1.0f, 1),
            Pair(1.0f, 2),
            Pair(1.0f, 3),
            Pair(1.0f, 4),
            Pair(1.0f, 5),
            Pair(1.0f, 6),
            Pair(1.0f, 7),
        ).select()
        when (actionId) {
            1 -> {
                pendingCmds.add(Pair(STOP_WALK, 0))
                pendingCmds.add(Pair(1004, 0))
                pendingCmds.add(Pair(START_WALK, 0))
            }
            2 -> {
                pendingCmds.add(Pair(STOP_WALK, 0))
                pendingCmds.add(Pair(1005, 0))
                pendingCmds.add(Pair(DELAY, 4000 + random.nextInt(6000)))
                pendingCmds.add(Pair(1006, 0))
                pendingCmds.add(Pair(START_WALK, 0))
            }
            3 -> {
                pendingCmds.add(Pair(STOP_WALK, 0))
                pendingCmds.add(Pair(1007, 0))
                pendingCmds.add(Pair(START_WALK, 0))
            }
            // Unlike cases 1, 2, 3, 5 and 7, this case and case 6 queue no START_WALK after the
            // clip.
            4 -> {
                pendingCmds.add(Pair(STOP_WALK, 0))
                pendingCmds.add(Pair(1008, 0))
            }
            5 -> {
                pendingCmds.add(Pair(STOP_WALK, 0))
                pendingCmds.add(Pair(1009, 0))
                pendingCmds.add(Pair(START_WALK, 0))
            }
            6 -> {
                pendingCmds.add(Pair(STOP_WALK, 0))
                pendingCmds.add(Pair(1010, 0))
            }
            7 -> {
                pendingCmds.add(Pair(STOP_WALK, 0))
                pendingCmds.add(Pair(1011, 0))
                pendingCmds.add(Pair(START_WALK, 0))
            }
        }
        // Draws nodes from the shared random source, not the seeded one, until addRouteToNode
        // returns nonzero; the loop ends only on a nonzero result.
        while (true) {
            val r = addRouteToNode(ListUtils.randomElement(idleActionIds, RandomSource.shared))
            if (r != 0) {
                break
            }
        }
    }

    override fun setState(state: Int, arg: Int) {
        if (isDebugEnabled) Log.debug("===" + actor.name + ".setState(" + getStateName(state) + ", " + arg + ")")
        // Codes below 1000 belong to the base class; only 1000 and up are handled here.
        if (state < 1000) {
            super.setState(state, arg)
            return
        }
        setStateCode(state)
        setCmdArg(arg)
        when (stateCode) {
            1000 -> {
                // (sign(facing)+1)/2 maps a sign of -1 to 0 and a sign of 1 to 1, so a matching
                // arg means no turn is needed.
                if (arg == (DirectionUtil.sign(facing) + 1) / 2) {
                    setState(THINKING)
                } else {
                    // Alpha is 0 after onStart, so the turn and the run start make the pet
                    // visible.
                    spine.setAlpha(1f)
                    playOnTrack(0, "$moveMode/turn", false)
                }
            }

            1001 -> {
                playOnTrack(0, "run/stop", false, true)
                // Switches to walk mode at the base walk speed, so later clip names and moveSpeed
                // follow walking.
                setMoveMode("walk")
                setMoveSpeed(getBaseWalkSpeed())
            }

            1002 -> {
                spine.setAlpha(1f)
                setMoveMode("run")
                setMoveSpeed(runSpeed)
                playOnTrack(0, "run/start", false, true)
            }

            1003 -> {
                playOnTrack(0, "idle/seat", false, true)
            }

            1004 -> {
                playOnTrack(0, "idle/jumping_butterfly", false, true)
            }

            1005 -> {
                playOnTrack(0, "idle/lies_down", false, true)
            }

            1006 -> {
                playOnTrack(0, "idle/rises", false, true)
                // The pet stands still as it rises from lying down.
                setVelocity(Vector3(0f))
            }

            1007 -> {
                playOnTrack(0, "idle/rubs", false, true)
            }

            1008 -> {
                playOnTrack(0, "idle/shakes_off", false, true)
            }

            1009 -> {
                playOnTrack(0, "idle/stretching", false, true)
            }

            1010 -> {
                playOnTrack(0, "idle/turn_back_and_back", false, true)
            }

            1011 -> {
                playOnTrack(0, "idle/yawns_in_profile", false, true) // yawns
            }
        }
        return
    }

    override fun getCurrentSpeed(): Float {
        // Throws when track 0 is empty; callers reach this only while an idle clip is playing.
        val trackEntry = spine.getState().getCurrent(0) ?: throw IllegalStateException("Required value was null.")
        val animationName = trackEntry.getAnimationName()
        // p is the clip's progress, about 0 at the start and 1 at the end.
        val p = trackEntry.getTrackTime() / trackEntry.getTrackDuration()
        // With walkSpeed 48 and a multiplier of 1.05, v is 50.4.
        var v = getBaseWalkSpeed() * getWalkSpeed()
        when (animationName) {
            "run/end" -> {
                return v
            }
            "walk/stop" -> {
                // For walk/stop, the pet keeps moving for the first three quarters, then stops.
                if (p < 0.75f) {
                    return v
                }
                return 0f
            }
            "idle/rubs" -> {
                // For idle/rubs, the pet stays still for the first half, then moves at v scaled by
                // NumberUtil.normalize(p, 0.5, 1).
                if (p > 0.5f) {
                    return v * NumberUtil.normalize(p, 0.5f, 1f)
                }
                return 0f
            }
            "idle/turn_back_and_back" -> {
                if (p > 0.8f) {
                    return v
                }
                v = 0f
                return v
            }
            "idle/shakes_off" -> {
                if (p > 0.75f) {
                    return v
                }
                v = 0f
                return v
            }
        }
        return super.getCurrentSpeed()
    }

    /**
     * Returns the crossfade time for a pair of clips; pairs not listed cut with 0.
     */
    override fun getMixDuration(cur: String, next: String): Float {
        if (cur == "walk/default" && next == "walk/turn") {
            return 0.1f
        }
        if (cur == "run/default" && next == "run/turn") {
            return 0.1f
        }
        if (cur.startsWith("idle/") && next == "walk/start") {
            return 0.3f
        }
        if (cur == "walk/stop" && next.startsWith("idle/")) {
            return 0.4f
        }
        if (cur == "idle/rubs" && next == "walk/default") {
            return 0.1f
        }
        return 0f
    }

    override fun planRoute() {
        // Seeds with the current time, so each plan draws a new DELAY length for the lying-down
        // sequence.
        val random = RandomFactory.create(Clock.now())
        queueRandomIdle(random)
    }

    override fun onStart() {
        spine.getState().clearTracks()
        // Clears tracks, skin and pose, then hides the pet until a turn or run start sets alpha
        // back to 1.
        spine.getSkeleton().setSkin("")
        spine.getSkeleton().setToSetupPose()
        spine.setAlpha(0f)
        pendingCmds.clear()
        pendingCmds.add(Pair(DELAY, startAction))
        if (side == 0) {
            val containerPos = Point(landscapeView.getContext().renderer.getWidth(), 0f)
            val point = routeFinder.getNode(0).position
            // Both sides take their starting Z from node 24.
            actor.setWorldZ(routeFinder.getNode(24).position.y)
            actor.setScreenX(container.globalToLocal(containerPos, containerPos).x)
            // The pet starts 100 units past the right screen edge and is kept at or beyond node
            // 0's x.
            actor.setWorldX(actor.getWorldX() + 100f)
            actor.setWorldX(max(actor.getWorldX(), point.x))
            setFacing(1)
            applyDirection()
            pendingCmds.add(Pair(MOVE, 0))
        } else if (side == 1) {
            val containerPos = Point(0f, 0f)
            val point = routeFinder.getNode(1).position
            actor.setWorldZ(routeFinder.getNode(24).position.y)
            actor.setScreenX(container.globalToLocal(containerPos, containerPos).x)
            // Mirrors the right side: the pet starts 100 units left of the screen edge and is kept
            // at or before node 1's x.
            actor.setWorldX(actor.getWorldX() - 100f)
            actor.setWorldX(min(actor.getWorldX(), point.x))
            setFacing(2)
            applyDirection()
            pendingCmds.add(Pair(MOVE, 1))
        }
        super.onStart()
    }

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        // dt is in milliseconds; t is in seconds, so a dt of 16 gives 0.016.
        val t = dt * 0.001f
        val stateCode = stateCode
        var f: Float
        // Default acceleration is 4; run start uses 2, and idle clips use getDefaultSpeed while
        // moving.
        var accel = 4f
        when (stateCode) {
            1000 -> {
                integrateForce(Vector3(0f), accel, t)
                val e = tracks[0]
                // Once the turn animation ends, facing flips and velocity is set along the new
                // direction before resuming THINKING.
                if (e == null || e.isComplete()) {
                    setFacing(DirectionUtil.opposite(facing))
                    setVelocity(Vector3(moveSpeed * DirectionUtil.sign(facing), 0f, 0f))
                    applyDirection()
                    setState(THINKING)
                }
            }

            1001 -> {
                // Facing 2 pushes toward +X and every other facing pushes toward -X.
                f = moveSpeed * if (facing != 2) -1f else 1f
                applyForce(Vector2(f, 0f), accel, t)
                // A missing track counts as complete, so the state cannot stall.
                if (tracks[0]?.isComplete() ?: true) {
                    setState(THINKING)
                }
            }

            1002 -> {
                f = moveSpeed * if (facing != 2) -1f else 1f
                accel = 2f
                applyForce(Vector2(f, 0f), accel, t)
                if (tracks[0]?.isComplete() ?: true) {
                    setState(THINKING)
                }
            }

            1003, 1004, 1005, 1006, 1007, 1008, 1009, 1010, 1011 -> {
                val speed = getCurrentSpeed()
                f = speed * if (facing != 2) -1f else 1f
                // While the clip holds the pet still, the stronger default acceleration of 4 is
                // used.
                if (speed > 0f) {
                    accel = getDefaultSpeed()
                }
                applyForce(Vector2(f, 0f), accel, t)
                if (tracks[0]?.isComplete() ?: true) {
                    setState(THINKING)
                }
            }
        }
        // Runs after every state's movement so the pet's Z is corrected each frame.
        clampToGround()
        return
    }

    override fun getDefaultSpeed(): Float = turnSpeed
    override fun getRunSpeed(): Float = runSpeed
    override fun getBaseWalkSpeed(): Float = walkSpeed
    companion object
}
