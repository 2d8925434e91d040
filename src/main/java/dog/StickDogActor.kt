/*
 * Runs a dog that fetches a stick as a queue of (code, argument) commands. onStart, planRoute and
 * the public start/queue methods fill that queue. setState starts the animation, placement or
 * movement for each code. onUpdate then moves the current code along each frame until it calls
 * setState(THINKING). The scripted entrances pass timing between the two phases through
 * trackTimeTotal, elapsedTime and lastPosition, which setState resets and onUpdate reads.
 * stickHeld and throwPending decide which head and tail overlays playOnTrack starts whenever a new
 * body animation begins. The throw and held sequences finish with 1025, which raises the flag read
 * through isPreparedForPlay, and a jump (1007) dispatches completeSignal once, halfway through.
 */
package dog

import chance.CoinFlip
import chance.WeightedChoice
import creature.SkelCreature
import app.spine.script.ScriptSpineBase
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.random.Random
import geom.Vector2
import geom.Vector3
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.Point
import rs.lib.mp.spine.SpineTrackEntry
import util.Clock
import util.DirectionUtil
import util.Log

/**
 * Scripted dog that fetches a stick. Behaviour is a queue of (code, arg) commands: codes below
 * 1000 go to the base class, and codes 1000 and up are handled here, each ending by returning to
 * THINKING.
 */
class StickDogActor(skelCreature: SkelCreature, val variant: Int) : ScriptSpineBase(skelCreature) {
    /**
     * Milliseconds of DELAY that onStart queues before any entrance. Only onStart reads it, so
     * setStartValue must be called before onStart for the value to count.
     */
    private var startValue = 0
    /**
     * Sum of the durations that playScriptTrack added for the current scripted step. setState
     * resets it to 0 before each chain, and it is the divisor for entrance progress and entrance
     * velocity.
     */
    private var trackTimeTotal = 0f
    /**
     * Seconds counted up by onUpdate while 1003, 1004 or 1021 runs. It is reset together with
     * trackTimeTotal.
     */
    private var elapsedTime = 0f
    /**
     * Local-space start point that the 1004/1021 curves run from, and the origin for the velocity
     * set up by 1002/1020.
     */
    private var lastPosition = Vector2(0.0f)
    /**
     * World points that 1002 (left) and 1020 (right) walk straight toward.
     */
    private val leftTarget = Vector2(-261f, 410f)
    private val rightTarget = Vector2(154f, 410f)
    /**
     * Set only by variant 4 in onStart. It switches getTargetIndices to the other node table and
     * gives planRoute a different exit.
     */
    private var mirrored = false
    private val baseWalkSpeed = 100f
    private val runSpeed = 220f
    /**
     * Besides being the default speed, this value is passed as the rate to applyForce and
     * integrateForce in the idle and move states.
     */
    private val defaultSpeed = 2f
    /**
     * Dispatched from onUpdate in state 1007 at the moment the stick is shown in the mouth.
     */
    private var completeSignal = Signal<Event>()
    /**
     * Set by queuePendingThrow and startThrowSequence, and cleared only by cancelThrow. While it
     * is true, new body animations get the happy tail and a smaller set of heads.
     */
    var throwPending = false
        private set
    /**
     * Armed when 1007 starts. It is cleared by every setState with a code of 1000 or more and
     * right after the catch, so completeSignal fires at most once per jump.
     */
    private var jumping = false
    /**
     * Read only by startHeldSequence, to choose between its two return routes.
     */
    private val coinFlip = CoinFlip(1)
    /**
     * Kept equal to the visibility of the stick slot, and changed only through
     * applyStickVisibility.
     */
    private var stickHeld = false
    /**
     * Cleared when a throw is queued or started, and set by state 1025.
     */
    private var preparedForPlay = false

    init {
        setDirectionMode(DIR_RAW_TO_DIRECTION)
        setDampingFactor(1.0f)
        setStartSpeed(1.0f)
        setEndSpeed(1.0f)
    }

    override fun getRunSpeed(): Float {
        return this.runSpeed
    }

    override fun getDefaultSpeed(): Float {
        return this.defaultSpeed
    }

    override fun getBaseWalkSpeed(): Float {
        return this.baseWalkSpeed
    }

    /**
     * Route-node ids in wander order. chooseNextTarget works with positions in this array and
     * passes the node id at that position to 1029. Heading 2 means moving to a higher position.
     */
    private fun getTargetIndices(): Array<Int> {
        return if (this.mirrored) {
            arrayOf(15, 11, 29, 30, 31)
        } else {
            arrayOf(5, 0, 23, 1, 21)
        }
    }

    /**
     * Picks the next position by rejection sampling. Heading 2 below the last position, it draws
     * until the result is higher. Heading 1 above position 0, it draws until the result is lower.
     * At an end, or in any other case, it accepts any different position. For example, index 1
     * heading 2 keeps drawing until it gets 2, 3 or 4, while index 4 heading 2 falls to the last
     * branch and must return 0 to 3.
     */
    private fun chooseNextTarget(index: Int, direction: Int, random: Random): Pair<Int, Int> {
        // Starting equal to index makes each loop draw at least once.
        var index2 = index
        if (direction == 2 && index < this.getTargetIndices().size - 1) {
            while (index2 <= index) {
                index2 = random.nextInt(this.getTargetIndices().size)
            }
        } else if (direction == 1 && index > 0) {
            while (index2 >= index) {
                index2 = random.nextInt(this.getTargetIndices().size)
            }
        } else {
            while (index2 == index) {
                index2 = random.nextInt(this.getTargetIndices().size)
            }
        }
        // The heading is recomputed from the positions alone, so reaching an end of the array
        // reverses it. For example, going from 4 to 2 gives heading 1.
        val newDirection = if (index2 > index) 2 else 1
        if (newDirection != direction) {
            // The turn argument maps a direction's sign to 0 or 1. setState(1000) compares it with
            // the same mapping of the current facing and skips the turn when they match.
            this.getPendingCmds().add(Pair(1000, (DirectionUtil.sign(newDirection) + 1) / 2))
        }
        // The weights add up to 9.75, so option 0, which does nothing, comes up about 2 times in
        // 9.75. The other options queue an idle activity, mostly separated by waits (DELAY) with
        // random lengths in milliseconds.
        when (WeightedChoice(arrayOf(Pair(2.0f, 0), Pair(1.0f, 1), Pair(1.5f, 2), Pair(0.75f, 3), Pair(0.5f, 4), Pair(0.5f, 5), Pair(1.0f, 6), Pair(1.0f, 7), Pair(1.5f, 8))).select()) {
            0 -> {}
            1 -> {
                this.getPendingCmds().add(Pair(1009, 0))
                this.getPendingCmds().add(Pair(DELAY, random.nextInt(100, 5000)))
                this.getPendingCmds().add(Pair(1010, 0))
                this.getPendingCmds().add(Pair(DELAY, random.nextInt(100, 4000)))
            }
            2 -> {
                this.getPendingCmds().add(Pair(1009, 0))
                this.getPendingCmds().add(Pair(DELAY, random.nextInt(100, 3000)))
                this.getPendingCmds().add(Pair(1018, 0))
                this.getPendingCmds().add(Pair(DELAY, random.nextInt(5000, 15000)))
            }
            3 -> {
                // Each outcome has a one-in-three chance: plain digging, active digging, or both
                // in a row.
                val digChoice = random.nextInt(3)
                if (digChoice == 0) {
                    this.getPendingCmds().add(Pair(1015, 0))
                } else if (digChoice == 1) {
                    this.getPendingCmds().add(Pair(1016, 0))
                } else if (digChoice == 2) {
                    this.getPendingCmds().add(Pair(1015, 0))
                    this.getPendingCmds().add(Pair(1016, 0))
                }
            }
            4 -> {
                this.getPendingCmds().add(Pair(1009, 0))
                this.getPendingCmds().add(Pair(DELAY, random.nextInt(100, 5000)))
                this.getPendingCmds().add(Pair(1017, 0))
                this.getPendingCmds().add(Pair(DELAY, random.nextInt(100, 4000)))
            }
            5 -> {
                this.getPendingCmds().add(Pair(1022, 0))
            }
            6 -> {
                this.getPendingCmds().add(Pair(1024, 0))
            }
            7 -> {
                this.getPendingCmds().add(Pair(1023, 0))
            }
            8 -> {
                this.getPendingCmds().add(Pair(1009, 0))
                this.getPendingCmds().add(Pair(DELAY, random.nextInt(5000, 8000)))
            }
            else -> Unit
        }
        // The move to the chosen node is always queued after any idle activity, so the dog
        // finishes the activity where it stands and then walks on.
        this.getPendingCmds().add(Pair(1029, getTargetIndices()[index2]))
        return Pair(index2, newDirection)
    }

    /**
     * Only the fourth value of the color transform changes, between 1 and 0, to show or hide the
     * stick slot. All other values stay fixed.
     */
    private fun applyStickVisibility(visible: Boolean) {
        this.stickHeld = visible
        getSpine().setSlotColorTransform("Stick/stick", floatArrayOf(1.0f, 1.0f, 1.0f, if (visible) 1.0f else 0.0f, 0.0f, 0.0f, 0.0f, 0.0f))
    }

    /**
     * Builds a random wander route seeded from the clock. It starts from index 1 heading right and
     * takes 5 to 9 legs, because nextInt's upper bound is exclusive. It then runs off to an exit
     * node and ends with END.
     */
    override fun planRoute() {
        val seed = Clock.now()
        val random = Random(seed)
        // Run-stop (1005) comes first, so the wander begins from walking.
        this.getPendingCmds().add(Pair(1005, 0))
        val stepCount = random.nextInt(5, 10)
        var index = 1
        var dir = 2
        for (i in 0 until stepCount) {
            val arrangement = this.chooseNextTarget(index, dir, random)
            index = arrangement.first
            dir = arrangement.second
        }
        // The exit legs use plain MOVE, not 1029, so they skip the head-animation wait and the
        // onCommandEnd call in 1029.
        if (this.mirrored) {
            // For the mirrored exit, a last leg heading 1 adds a turn with argument 1 before the
            // run toward node 32.
            if (dir == 1) {
                this.getPendingCmds().add(Pair(1000, 1))
            }
            this.getPendingCmds().add(Pair(1006, 0))
            this.getPendingCmds().add(Pair(MOVE, 32))
        } else {
            this.getPendingCmds().add(Pair(1006, 0))
            if (dir == 2) {
                // Heading 2 from a position below 4 first walks to the last table node. For
                // example, ending at position 2 queues MOVE 21 and then MOVE 22, while ending at 4
                // queues only MOVE 22.
                if (index < 4) {
                    this.getPendingCmds().add(Pair(MOVE, this.getTargetIndices()[4]))
                }
                this.getPendingCmds().add(Pair(MOVE, 22))
            } else {
                if (index > 0) {
                    this.getPendingCmds().add(Pair(MOVE, this.getTargetIndices()[0]))
                }
                this.getPendingCmds().add(Pair(MOVE, 24))
            }
        }
        this.getPendingCmds().add(Pair(END, 0))
    }

    override fun onStart() {
        // Resets the skeleton to its setup pose and hides the actor before the entrance commands
        // are queued.
        getSpine().getState().clearTracks()
        getSpine().getSkeleton().setSkin("")
        getSpine().getSkeleton().setToSetupPose()
        getSpine().setAlpha(0.0f)
        // The stick attachment's scale is 0.3 divided by the actor's scale.
        registerAttachment("Stick/stick", "Stick/stick", 0.3f / this.actor.getScale(), -20.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, "stick")
        // Any earlier commands are dropped, so the queue is the startValue delay followed by the
        // variant's entrance. Any other variant gets only the delay.
        getPendingCmds().clear()
        this.getPendingCmds().add(Pair(DELAY, this.startValue))
        when (this.variant) {
            0 -> {
                // Variant 0 is the scripted entrance from the left: run in (1002), a passive timed
                // step (1003), then the curved move to node 0 (1004).
                this.getPendingCmds().add(Pair(1002, 0))
                this.getPendingCmds().add(Pair(1003, 0))
                this.getPendingCmds().add(Pair(1004, 0))
            }
            1 -> {
                // Variant 1 mirrors variant 0 from the right (1020, 1003, 1021), then walks to
                // node 5 and turns to argument 1.
                this.getPendingCmds().add(Pair(1020, 0))
                this.getPendingCmds().add(Pair(1003, 0))
                this.getPendingCmds().add(Pair(1021, 0))
                this.getPendingCmds().add(Pair(1029, 5))
                this.getPendingCmds().add(Pair(1000, 1))
            }
            2 -> {
                // Enter from the right edge of the screen
                val screenPoint = Point(this.getLandscapeView().getContext().renderer.getWidth(), 0.0f)
                val anchor = this.getRouteFinder().getNode(0).getPosition()
                this.actor.setWorldZ(this.getRouteFinder().getNode(24).getPosition().getY())
                // The screen edge is mapped into the container's local x and then pushed 100 units
                // outward, but not past node 0. For example, an edge at world x 900 gives 1000,
                // unless node 0 lies further right, in which case node 0's x is used.
                this.actor.setScreenX(this.container.globalToLocal(screenPoint, screenPoint).x)
                this.actor.setWorldX(this.actor.getWorldX() + 100.0f)
                this.actor.setWorldX(max(this.actor.getWorldX(), anchor.getX()))
                this.setFacing(1)
                this.applyDirection()
                this.setMoveMode("run")
                this.setMoveSpeed(this.getRunSpeed())
                this.getPendingCmds().add(Pair(1029, 5))
                this.getPendingCmds().add(Pair(1000, 1))
            }
            3 -> {
                // Enter from the left edge of the screen
                val screenPoint = Point(0.0f, 0.0f)
                val anchor = this.getRouteFinder().getNode(1).getPosition()
                this.actor.setWorldZ(this.getRouteFinder().getNode(24).getPosition().getY())
                this.actor.setScreenX(this.container.globalToLocal(screenPoint, screenPoint).x)
                // Same as variant 2 from the left edge, clamped with min against node 1 so the dog
                // does not start inside node 1.
                this.actor.setWorldX(this.actor.getWorldX() - 100.0f)
                this.actor.setWorldX(min(this.actor.getWorldX(), anchor.getX()))
                this.setFacing(2)
                this.applyDirection()
                this.setMoveMode("run")
                this.setMoveSpeed(this.getRunSpeed())
                this.getPendingCmds().add(Pair(1029, this.getTargetIndices().last()))
                this.getPendingCmds().add(Pair(1000, 0))
                this.getPendingCmds().add(Pair(1029, this.getTargetIndices().first()))
                this.getPendingCmds().add(Pair(1000, 1))
            }
            4 -> {
                // This must be set before the getTargetIndices calls below, so that they read the
                // mirrored table (15, 11, 29, 30, 31).
                this.mirrored = true
                val screenPoint = Point(this.getLandscapeView().getContext().renderer.getWidth(), 0.0f)
                val anchor = this.getRouteFinder().getNode(this.getTargetIndices()[1]).getPosition()
                this.actor.setWorldZ(this.getRouteFinder().getNode(this.getTargetIndices()[4]).getPosition().getY())
                this.actor.setScreenX(this.container.globalToLocal(screenPoint, screenPoint).x)
                this.actor.setWorldX(this.actor.getWorldX() + 100.0f)
                this.actor.setWorldX(max(this.actor.getWorldX(), anchor.getX()))
                this.setFacing(1)
                this.applyDirection()
                this.setMoveMode("run")
                this.setMoveSpeed(this.getRunSpeed())
                this.getPendingCmds().add(Pair(1029, this.getTargetIndices()[0]))
                this.getPendingCmds().add(Pair(1000, 1))
            }
            else -> Unit
        }
        // The base start runs last, after the queue is filled.
        super.onStart()
    }

    override fun onUpdate(millis: Long) {
        super.onUpdate(millis)
        // Frame time in seconds. For example, a 16 ms frame gives 0.016.
        val delta = millis * 0.001f
        val stateCode = this.getStateCode()
        when (stateCode) {
            // A turn ends when track 0 is empty or complete. Facing then flips and the dog gets a
            // push at a quarter of the move speed in the new direction, for example 55 when the
            // move speed is 220.
            1000, 1028 -> {
                val track = getTracks()[0]
                if (track == null || track.isComplete()) {
                    this.setFacing(DirectionUtil.opposite(this.getFacing()))
                    this.setVelocity(Vector3(getMoveSpeed() * 0.25f * DirectionUtil.sign(this.getFacing()), 0.0f, 0.0f))
                    this.applyDirection()
                    this.setState(THINKING)
                }
            }
            1002 -> {
                // Walks in a straight line toward leftTarget at getCurrentSpeed, which is 40
                // during the entrance animations. The step ends when track 0 reports completion.
                val direction = this.leftTarget.sub(this.getPositionWS())
                direction.setLength(1.0f)
                val step = direction.mul(delta * this.getCurrentSpeed())
                this.actor.setWorldX(this.actor.getWorldX() + step.getX())
                this.actor.setWorldZ(this.actor.getWorldZ() + step.getY())
                val track = getTracks()[0]
                if (track == null || track.isComplete()) {
                    this.setState(THINKING)
                }
            }
            1003 -> {
                this.elapsedTime += delta
                // Progress is elapsed time times speed scale over the summed track time, clamped
                // to [0, 1]. For example, 1.5 s at scale 1 against 2 s of tracks gives 0.75.
                val progress = min(max(this.elapsedTime * getSpeedScale() / this.trackTimeTotal, 0.0f), 1.0f)
                if (progress >= 1.0f) {
                    this.setState(THINKING)
                }
            }
            1004 -> {
                this.elapsedTime += delta
                val progress = min(max(this.elapsedTime * getSpeedScale() / this.trackTimeTotal, 0.0f), 1.0f)
                // At progress 0.5 the dog has covered about 0.27 of the x distance (0.5^1.9) and
                // 0.25 of the y distance on the way to node 0.
                val target = worldToLocal(this.getRouteFinder().getNode(0).getPosition())
                val startX = this.lastPosition.getX()
                val startY = this.lastPosition.getY()
                // Curved path: x eases with progress^1.9, y with progress^2
                val position = localToWorld(Vector2(startX + (target.getX() - startX) * progress.pow(1.9f), startY + (target.getY() - startY) * (progress * progress))).getXz()
                this.actor.setWorldX(position.getX())
                this.actor.setWorldZ(position.getY())
                if (progress >= 1.0f) {
                    this.setState(THINKING)
                    // On arrival it faces 2 and starts at 140 units/s, so motion carries into the
                    // next command.
                    this.setFacing(2)
                    this.setVelocity(Vector3(140.0f, 0.0f, 0.0f))
                }
            }
            1005, 1019 -> {
                val sign = if (this.getFacing() == 2) 1.0f else -1.0f
                // Pushes toward the move speed along the facing with rate 4. The run start (1006)
                // below uses rate 2.
                this.applyForce(Vector2(this.getMoveSpeed() * sign, 0.0f), 4.0f, delta)
                val track = getTracks()[0]
                if (track == null || track.isComplete()) {
                    this.setState(THINKING)
                }
            }
            1006 -> {
                val sign = if (this.getFacing() == 2) 1.0f else -1.0f
                this.applyForce(Vector2(this.getMoveSpeed() * sign, 0.0f), 2.0f, delta)
                val track = getTracks()[0]
                if (track == null || track.isComplete()) {
                    this.setState(THINKING)
                }
            }
            1007 -> {
                val sign = if (this.getFacing() == 2) 1.0f else -1.0f
                // The horizontal speed comes from the command argument, for example 101 to 200
                // from startRandomSequence.
                this.applyForce(Vector2(this.getCmdArg() * sign, 0.0f), 2.0f, delta)
                val track = getTracks()[0]
                if (track == null) {
                    this.setState(THINKING)
                } else {
                    // The catch check still runs in the frame the track completes, because
                    // setState(THINKING) goes to the base class and does not clear jumping.
                    if (track.isComplete()) {
                        this.setState(THINKING)
                    }
                    val current = getSpine().getState().getCurrent(0)
                    // Catch the stick halfway through the jump
                    if (current != null && current.animationName == "jump/default" && this.jumping && current.getTrackTime() / current.getTrackDuration() >= 0.5f) {
                        this.completeSignal.dispatch()
                        this.jumping = false
                        this.applyStickVisibility(true)
                    }
                }
            }
            // Idle and stand states follow getCurrentSpeed, so animations such as sniffing or the
            // end of shakes_off can move the dog. When that speed is 0 the rate becomes 4 instead
            // of defaultSpeed.
            1008, 1009, 1010, 1011, 1014, 1015, 1016, 1017, 1018, 1022, 1023, 1024, 1026 -> {
                val sign = if (this.getFacing() == 2) 1.0f else -1.0f
                val speed = this.getCurrentSpeed()
                val rate = if (speed > 0.0f) this.getDefaultSpeed() else 4.0f
                this.applyForce(Vector2(speed * sign, 0.0f), rate, delta)
                val track = getTracks()[0]
                if (track == null || track.isComplete()) {
                    this.setState(THINKING)
                }
            }
            1020 -> {
                // Mirror of 1002 toward rightTarget.
                val direction = this.rightTarget.sub(this.getPositionWS())
                direction.setLength(1.0f)
                val step = direction.mul(delta * this.getCurrentSpeed())
                this.actor.setWorldX(this.actor.getWorldX() + step.getX())
                this.actor.setWorldZ(this.actor.getWorldZ() + step.getY())
                val track = this.getTracks()[0]
                if (track == null || track.isComplete()) {
                    this.setState(THINKING)
                }
            }
            1021 -> {
                this.elapsedTime += delta
                val progress = min(max(this.elapsedTime * getSpeedScale() / this.trackTimeTotal, 0.0f), 1.0f)
                // Same curve as 1004, but toward node 23. It ends facing 1 at -140 units/s.
                val target = worldToLocal(this.getRouteFinder().getNode(23).getPosition())
                val startX = this.lastPosition.getX()
                val startY = this.lastPosition.getY()
                val position = localToWorld(Vector2(startX + (target.getX() - startX) * progress.pow(1.9f), startY + (target.getY() - startY) * (progress * progress))).getXz()
                this.actor.setWorldX(position.getX())
                this.actor.setWorldZ(position.getY())
                if (progress >= 1.0f) {
                    this.setState(THINKING)
                    this.setFacing(1)
                    this.setVelocity(Vector3(-140.0f, 0.0f, 0.0f))
                }
            }
            1027 -> {
                val sign = if (this.getFacing() == 2) 1.0f else -1.0f
                val speed = this.getCurrentSpeed()
                val rate = if (speed > 0.0f) this.getDefaultSpeed() else 4.0f
                this.applyForce(Vector2(speed * sign, 0.0f), rate, delta)
                // This state watches the head track (2), where 1027 started idle/head_stick_down,
                // rather than the body track. When that track completes the stick is hidden.
                val track = this.getTracks()[2]
                if (track != null && track.isComplete()) {
                    this.applyStickVisibility(false)
                    this.setState(THINKING)
                }
            }
            1029 -> {
                val position = this.getPositionWS()
                // The goal is the node position plus the move offset. Progress is the projection of
                // the actor's position onto the segment from getCurrentPos to the goal, so values
                // of 1 or more mean the goal has been reached or passed.
                val target = this.getRouteFinder().getNode(this.getCurrentCmd().second).getPosition().add(this.getMoveOffset())
                val segment = target.sub(this.getCurrentPos())
                // For example, with a start at (0,0) and a goal at (100,0), a position of (50,0)
                // gives 0.5 and a position of (120,0) gives 1.2. When start and goal coincide this
                // divides by zero, and the length test below still counts the move as arrived.
                val progress = segment.dot(position.sub(this.getCurrentPos())) / segment.dot(segment)
                val trackNames = this.getTrackNames()
                var headBusy = false
                // Only these head animations hold up arrival. Other heads, such as head_2, barks
                // or breath, do not.
                if (setOf("idle/head_1", "idle/head_3", "idle/head_4", "idle/head_5", "idle/head_back_7", "idle/head_back_8").contains(trackNames[2])) {
                    val headTrack = this.getTracks()[2]
                    headBusy = headTrack != null && !headTrack.isComplete()
                }
                val arrived = progress >= 1.0f || segment.length() < 1e-06f
                // Once arrived, wait for a playing head animation to finish before ending the command
                if (arrived && !headBusy) {
                    // onCommandEnd gets the node id and runs only on a real arrival, never during
                    // the head wait.
                    this.onCommandEnd(this.getCurrentCmd().second)
                    this.setState(THINKING)
                } else {
                    val direction = if (arrived && headBusy) {
                        val headTrack = this.getTracks()[2]
                        if (headTrack != null) {
                            // While waiting, the head track plays at triple speed so the wait is
                            // short, and the dog keeps moving along the segment with its y part
                            // multiplied by 0.
                            headTrack.setTimeScale(3.0f)
                        }
                        segment.mul(Vector2(1.0f, 0.0f)).normalized()
                    } else {
                        target.sub(position).normalized()
                    }
                    val velocity = direction.mul(this.getCurrentSpeed())
                    // The velocity goes in as x and z, because route positions are 2D with y
                    // standing for world z.
                    this.integrateForce(Vector3(velocity.getX(), 0.0f, velocity.getY()), this.getDefaultSpeed(), delta)
                }
            }
            else -> Unit
        }
    }

    /**
     * Sets the speed from the body animation on track 0. For example, halfway through
     * turn_walking_start the speed is 40 × 0.5 = 20. shakes_off stands still until 82% of its
     * length and then moves at walk speed, and sniffing moves at 80 (0.8 × 100). Other animations
     * fall back to the base speed.
     */
    protected override fun getCurrentSpeed(): Float {
        val current = getSpine().getState().getCurrent(0)
        if (current != null) {
            when (current.animationName) {
                "entrance_script/end_run" -> return 40.0f
                "entrance_script/turn_walking_start" -> return 40.0f * (1.0f - current.getTrackTime() / current.getTrackDuration())
                "entrance_script/start_run" -> return 40.0f
                "entrance_script/run" -> return 40.0f
                "idle/shakes_off" -> {
                    return if (current.getTrackTime() / current.getTrackDuration() > 0.82f) this.getBaseWalkSpeed() else 0.0f
                }
                "walk/stay" -> return 0.0f
                "run/end" -> return this.getBaseWalkSpeed()
                "idle/sniffing" -> return this.getBaseWalkSpeed() * 0.8f
                "entrance_script/walking" -> return 40.0f
                else -> Unit
            }
        }
        return super.getCurrentSpeed()
    }

    /**
     * Does nothing unless a throw is pending. Otherwise it hides the stick, drops all queued
     * commands and returns to THINKING.
     */
    fun cancelThrow() {
        if (this.throwPending) {
            this.throwPending = false
            this.applyStickVisibility(false)
            this.getPendingCmds().clear()
            this.setState(THINKING)
        }
    }

    /**
     * One random value r in [0, 1) drives both numbers. The delay is 1500 + 200r ms and the jump
     * speed is 200 - 100r, so a longer wait pairs with a slower jump. For example, r = 0.25 gives
     * 1550 ms and 175.
     */
    fun startRandomSequence() {
        val random = Random.nextFloat()
        this.getPendingCmds().clear()
        this.getPendingCmds().add(Pair(DELAY, (200 * random).toInt() + 1500))
        this.getPendingCmds().add(Pair(1007, (-100 * random).toInt() + 200))
        this.getPendingCmds().add(Pair(1005, 0))
        this.setState(THINKING)
    }

    /**
     * Appends a move to node arg behind whatever is already queued. It arms throwPending and
     * clears the ready flag. The index parameter is not read here.
     */
    fun queuePendingThrow(index: Int, arg: Int) {
        this.throwPending = true
        this.preparedForPlay = false
        this.getPendingCmds().add(Pair(1029, arg))
    }

    /**
     * Replaces the queue with: start run, run to node index, turn to argument 1, stop running,
     * sit, then 1025, which sets the flag read through isPreparedForPlay.
     */
    fun startThrowSequence(index: Int) {
        this.throwPending = true
        this.preparedForPlay = false
        this.getPendingCmds().clear()
        this.getPendingCmds().add(Pair(1006, 0))
        this.getPendingCmds().add(Pair(1029, index))
        this.getPendingCmds().add(Pair(1000, 1))
        this.getPendingCmds().add(Pair(1005, 0))
        this.getPendingCmds().add(Pair(1009, 0))
        this.getPendingCmds().add(Pair(1025, 0))
        this.setState(THINKING)
    }

    /**
     * Does nothing unless the stick is in the mouth. Otherwise the dog stands, puts the stick down
     * (1027 hides it), and returns either by running to firstArg and turning to 0, or by a
     * walk-run turn (1028, argument 0). It then ends like startThrowSequence at node arg.
     * throwPending is left unchanged.
     */
    fun startHeldSequence(arg: Int, firstArg: Int) {
        if (this.stickHeld) {
            this.getPendingCmds().clear()
            this.getPendingCmds().add(Pair(1026, 0))
            this.getPendingCmds().add(Pair(1027, 0))
            if (this.coinFlip.flip()) {
                this.getPendingCmds().add(Pair(1029, firstArg))
                this.getPendingCmds().add(Pair(1000, 0))
                this.getPendingCmds().add(Pair(1006, 0))
            } else {
                this.getPendingCmds().add(Pair(1028, 0))
            }
            this.getPendingCmds().add(Pair(1029, arg))
            this.getPendingCmds().add(Pair(1000, 1))
            this.getPendingCmds().add(Pair(1005, 0))
            this.getPendingCmds().add(Pair(1009, 0))
            this.getPendingCmds().add(Pair(1025, 0))
            this.setState(THINKING)
        }
    }

    fun setStartValue(value: Int) {
        this.startValue = value
    }

    /**
     * Names used by the debug log in setState. Codes without a name here go to the base class.
     */
    override fun getStateName(code: Int): String {
        return when (code) {
            1000 -> "TURN"
            1002 -> "START1"
            1003 -> "START2"
            1004 -> "START3"
            1005 -> "STOP_RUN"
            1006 -> "START_RUN"
            1007 -> "JUMP"
            1008 -> "PEEING"
            1009 -> "SIT"
            1010 -> "SCRATCHING"
            1011 -> "GETUP"
            1014 -> "FRIENDS"
            1015 -> "DIGS1"
            1016 -> "DIGS2"
            1017 -> "HOWLS"
            1018 -> "LIEDOWN"
            1019 -> "WALKING_ON_LEGS"
            1020 -> "START1R"
            1021 -> "START3R"
            1022 -> "BARKS"
            1023 -> "SHAKES"
            1024 -> "SNIFF"
            1025 -> "PREPARE_FOR_PLAY"
            1026 -> "STAY"
            1027 -> "PUT_STICK"
            1028 -> "TURN_WALK2RUN"
            else -> super.getStateName(code)
        }
    }

    protected override fun setState(code: Int, arg: Int) {
        if (isDebugEnabled()) {
            Log.debug("===${this.actor.name}.setState(${this.getStateName(code)}, $arg)")
        }
        // Codes below 1000 are fully handled by the base class and do not touch jumping, cmdArg or
        // any state in this class.
        if (code < 1000) {
            super.setState(code, arg)
        } else {
            this.setStateCode(code)
            this.setCmdArg(arg)
            this.jumping = false
            when (this.getStateCode()) {
                1000 -> {
                    // For example, facing sign +1 maps to (1 + 1) / 2 = 1, so argument 1 needs no
                    // turn and control returns to THINKING at once. Otherwise the turn animation
                    // matches the move mode, for example "run/turn".
                    if (arg == (DirectionUtil.sign(this.getFacing()) + 1) / 2) {
                        this.setState(THINKING)
                    } else {
                        getSpine().setAlpha(1.0f)
                        this.applyStickVisibility(false)
                        playOnTrack(0, "${getMoveMode()}/turn", false)
                    }
                }
                1002 -> {
                    val start = this.getRouteFinder().getNode(10).getPosition()
                    this.actor.setWorldX(start.getX())
                    this.actor.setWorldZ(start.getY())
                    this.setFacing(2)
                    this.applyDirection()
                    this.setMoveMode("run")
                    this.setMoveSpeed(this.getRunSpeed())
                    getSpine().setAlpha(1.0f)
                    this.trackTimeTotal = 0.0f
                    this.elapsedTime = 0.0f
                    // Each playScriptTrack adds to trackTimeTotal: start_run, four runs (0..3),
                    // end_run, eight walks, then turn_walking_start.
                    this.playScriptTrack("entrance_script/start_run")

                    for (i in 0..3) {
                        this.playScriptTrack("entrance_script/run")
                    }

                    this.playScriptTrack("entrance_script/end_run")

                    for (i in 0..7) {
                        this.playScriptTrack("entrance_script/walking")
                    }

                    this.playScriptTrack("entrance_script/turn_walking_start")
                    this.lastPosition = this.worldToLocal(this.getRouteFinder().getNode(10).getPosition())
                    val target = this.worldToLocal(this.leftTarget)
                    // Velocity is the displacement divided by the chain's real duration. For
                    // example, 300 units over 6 s of tracks at speed scale 1.5 takes 4 s, which
                    // gives 75 units/s.
                    this.getVelocity().set(target.sub(this.lastPosition).div(this.trackTimeTotal / this.getSpeedScale()))
                }
                1003 -> {
                    this.trackTimeTotal = 0.0f
                    this.elapsedTime = 0.0f
                    // The total is this one track's duration, which is all that onUpdate's 1003
                    // timer waits for.
                    this.playScriptTrack("entrance_script/turn_walking_passive_movement")
                }
                1004 -> {
                    this.trackTimeTotal = 0.0f
                    this.elapsedTime = 0.0f
                    // The curve in onUpdate starts from where 1003 left the actor, and its length
                    // is the sum of the two tracks below.
                    this.lastPosition = this.worldToLocal(Vector2(this.actor.getWorldX(), this.actor.getWorldZ()))
                    this.playScriptTrack("entrance_script/turn_walking_end")
                    this.playScriptTrack("entrance_script/turn_start_run_profile")
                }
                1005 -> {
                    // Run-end is forced, while run/start in 1006 is not. Walk mode and speed take
                    // effect at the same time.
                    this.playOnTrack(0, "run/end", false, true)
                    this.setMoveMode("walk")
                    this.setMoveSpeed(this.getBaseWalkSpeed())
                }
                1006 -> {
                    getSpine().setAlpha(1.0f)
                    this.setMoveMode("run")
                    this.setMoveSpeed(this.getRunSpeed())
                    this.playOnTrack(0, "run/start", false, false)
                }
                1007 -> {
                    // Played at 1.1 time scale. jumping is armed after the reset earlier in this
                    // method, so only this state enables the mid-jump catch.
                    val entry = this.playOnTrack(0, "jump/default", false, true)
                    if (entry != null) {
                        entry.setTimeScale(1.1f)
                    }

                    this.jumping = true
                }
                1008 -> {
                    this.playOnTrack(0, "idle/peeing", false, true)
                }
                1009 -> {
                    this.playOnTrack(0, "idle/seat_start", false, true)
                }
                1010 -> {
                    this.playOnTrack(0, "idle/scratching_behind_the_ear", false, true)
                }
                1011 -> {
                    // Standing animations such as getting up, being friends, howling and lying
                    // down start from zero velocity.
                    this.setVelocity(Vector3(0.0f))
                    this.playOnTrack(0, "idle/getting_up", false, true)
                }
                1014 -> {
                    this.setVelocity(Vector3(0.0f))
                    this.playOnTrack(0, "idle/be_friends", false, true)
                }
                1015 -> {
                    this.playOnTrack(0, "idle/digs", false, true)
                }
                1016 -> {
                    this.playOnTrack(0, "idle/digs_active", false, true)
                }
                1017 -> {
                    this.setVelocity(Vector3(0.0f))
                    this.playOnTrack(0, "idle/howls", false, true)
                }
                1018 -> {
                    this.setVelocity(Vector3(0.0f))
                    this.playOnTrack(0, "idle/lie_down", false, true)
                }
                1019 -> {
                    this.playOnTrack(0, "idle/walking_on_hind_legs", false, true)
                }
                1020 -> {
                    // The right entrance starts 150 units left of node 11 and plays five runs
                    // (0..4) instead of four.
                    val start = this.getRouteFinder().getNode(11).getPosition().sub(Vector2(150.0f, 0.0f))
                    this.actor.setWorldX(start.getX())
                    this.actor.setWorldZ(start.getY())
                    this.setFacing(1)
                    this.applyDirection()
                    this.setMoveMode("run")
                    this.setMoveSpeed(this.getRunSpeed())
                    getSpine().setAlpha(1.0f)
                    this.trackTimeTotal = 0.0f
                    this.elapsedTime = 0.0f
                    this.playScriptTrack("entrance_script/start_run")

                    for (i in 0..4) {
                        this.playScriptTrack("entrance_script/run")
                    }

                    this.playScriptTrack("entrance_script/end_run")

                    for (i in 0..7) {
                        this.playScriptTrack("entrance_script/walking")
                    }

                    this.playScriptTrack("entrance_script/turn_walking_start")
                    this.lastPosition = this.worldToLocal(start)
                    val target = this.worldToLocal(this.rightTarget)
                    this.getVelocity().set(target.sub(this.lastPosition).div(this.trackTimeTotal / this.getSpeedScale()))
                }
                1021 -> {
                    this.trackTimeTotal = 0.0f
                    this.elapsedTime = 0.0f
                    this.lastPosition = this.worldToLocal(Vector2(this.actor.getWorldX(), this.actor.getWorldZ()))
                    this.playScriptTrack("entrance_script/turn_walking_end")
                    this.playScriptTrack("entrance_script/turn_start_run_profile")
                }
                1022 -> {
                    this.playOnTrack(0, "idle/barks", false, true)
                }
                1023 -> {
                    this.playOnTrack(0, "idle/shakes_off", false, true)
                }
                1024 -> {
                    this.playOnTrack(0, "idle/sniffing", false, true)
                }
                1025 -> {
                    // This state only raises the flag read through isPreparedForPlay. It plays no
                    // animation.
                    this.preparedForPlay = true
                }
                1026 -> {
                    // Loops the stand. The idle branch of onUpdate ends the state only when track
                    // 0 is empty or reports complete.
                    this.playOnTrack(0, "walk/stay", true, false)
                }
                1027 -> {
                    this.playOnTrack(0, "walk/stay", true, false)
                    // The looping head-down overlay on track 2 is what 1027 in onUpdate waits on
                    // before it drops the stick.
                    this.playOnTrack(2, "idle/head_stick_down", true, false)
                }
                1028 -> {
                    // Same no-op test as 1000. This turn uses the walk-run-walk animation and does
                    // not change the actor's alpha.
                    if (arg == (DirectionUtil.sign(this.getFacing()) + 1) / 2) {
                        this.setState(THINKING)
                    } else {
                        this.applyStickVisibility(false)
                        this.setMoveMode("run")
                        this.setMoveSpeed(this.getRunSpeed())
                        playOnTrack(0, "walk/turn_walk_run_walk", false)
                    }
                }
                1029 -> {
                    // Movement reuses base MOVE, then relabels the state as 1029 so that
                    // onUpdate runs the arrival logic here.
                    super.setState(1, arg)
                    this.setStateCode(1029)
                }
                else -> Unit
            }
        }
    }

    /**
     * Rules are checked in order and the first match wins. For example, idle/seat into a jump gets
     * 0.5 before the general idle-to-jump rule gives 0.3.
     */
    protected override fun getMixDuration(cur: String, next: String): Float {
        return if (cur == "walk/stay" && next.startsWith("walk/turn")) {
            0.3f
        } else if (cur == "walk/default" && next.startsWith("walk/turn")) {
            0.0f
        } else if (cur == "run/default" && next == "run/turn") {
            0.1f
        } else if (cur == "walk/default" && next.startsWith("walk/stay")) {
            0.3f
        } else if (cur == "walk/stay" && next.startsWith("walk/default")) {
            0.6f
        } else if (cur == "idle/sniffing" && next == "walk/default") {
            0.1f
        } else if (cur == "idle/seat" && next == "jump/default") {
            0.5f
        } else if (cur.startsWith("idle/") && next == "jump/default") {
            0.3f
        } else if (cur.startsWith("idle/") && next == "run/start") {
            0.3f
        } else if (cur.startsWith("idle/") && next == "walk/default") {
            0.7f
        } else if (cur == "jump/default" && next == "run/end") {
            0.2f
        } else if (next.startsWith("idle/head_stick")) {
            0.0f
        } else {
            // Other tail and head overlays blend over 0.5 s. Any pair not matched falls through to
            // the base mix.
            if (!next.startsWith("idle/tail_") && !next.startsWith("idle/head_")) {
                super.getMixDuration(cur, next)
            } else {
                0.5f
            }
        }
    }

    /**
     * Throws IllegalStateException if the base returns no entry. Otherwise the entry's duration is
     * added to trackTimeTotal, so a step's total is only correct when all of its tracks go through
     * here.
     */
    private fun playScriptTrack(name: String): SpineTrackEntry {
        val entry = checkNotNull(this.playOnTrack(0, name, false, true))
        this.trackTimeTotal += entry.getTrackDuration()
        return entry
    }

    protected override fun playOnTrack(track: Int, name: String, loop: Boolean, force: Boolean): SpineTrackEntry? {
        val previousTrack = this.getTracks()[0]
        val result = super.playOnTrack(track, name, loop, force)
        // A new body animation started: pick matching tail and head overlays
        if (track == 0 && previousTrack != this.getTracks()[0]) {
            val tail: Pair<String, Float>
            if (this.throwPending) {
                tail = Pair("idle/tail_happy", 1.0f)
            } else {
                // The happy tail in the idle set plays at a random 0.4 to 0.6 time scale, while
                // the other two play at 1.
                val tails = listOf(Pair("idle/tail_1", 1.0f), Pair("idle/tail_2", 1.0f), Pair("idle/tail_happy", Random.nextFloat() * 0.2f + 0.4f))
                tail = tails.random(Random)
            }
            val head: Pair<String, Boolean>
            if (this.stickHeld) {
                // With the stick held, the head is the stick pose and it loops. Every other head
                // choice plays once.
                head = Pair("idle/head_stick", true)
            } else if (this.throwPending) {
                val heads = listOf("idle/head_2" to false, "idle/head_barks" to false, "idle/head_breath" to false)
                head = heads.random(Random)
            } else {
                val heads = listOf(
                    "idle/head_1" to false,
                    "idle/head_2" to false,
                    "idle/head_3" to false,
                    "idle/head_4" to false,
                    "idle/head_5" to false,
                    "idle/head_back_7" to false,
                    "idle/head_back_8" to false,
                    "idle/head_barks" to false,
                    "idle/head_breath" to false
                )
                head = heads.random(Random)
            }

            // getTrackNames()[0] now holds the new body animation. Walking, running and standing
            // get both overlays, while run start/end keep a head only when holding the stick.
            if (setOf("walk/default", "run/default", "walk/stay").contains(this.getTrackNames()[0])) {
                this.playOnTrack(1, tail.first, true, false)
                this.playOnTrack(2, head.first, head.second, false)
                val track1 = this.getTracks()[1]
                if (track1 != null) {
                    track1.setTimeScale(tail.second)
                }
            } else if (setOf("run/start", "run/end").contains(this.getTrackNames()[0])) {
                if (this.stickHeld) {
                    this.playOnTrack(2, head.first, head.second, false)
                }
            } else if (this.getTrackNames()[0].startsWith("idle/")) {
                this.playOnTrack(1, tail.first, true, false)
                this.stopAnimation(2, 0.3f)
                val track1 = this.getTracks()[1]
                if (track1 != null) {
                    track1.setTimeScale(tail.second)
                }
            } else if (this.getTrackNames()[0] == "jump/default") {
                this.stopAnimation(1, 0.2f)
                this.stopAnimation(2, 0.1f)
            } else if (this.getTrackNames()[0].startsWith("walk/turn")) {
                this.stopAnimation(1, 0.2f)
                this.stopAnimation(2)
            } else if (this.getTrackNames()[0] == "run/turn") {
                this.stopAnimation(1)
                this.stopAnimation(2)
            } else {
                this.stopAnimation(2)
            }
        }
        return result
    }

    val isThrowPending: Boolean
        get() = throwPending

    /**
     * True from the moment 1025 runs until the next queuePendingThrow or startThrowSequence.
     */
    val isPreparedForPlay: Boolean
        get() = preparedForPlay

    /**
     * Fires during state 1007 when the stick is caught, halfway through jump/default.
     */
    fun getCompleteSignal(): Signal<Event> {
        return this.completeSignal
    }
}
