/*
 * Drives a Spine-skeleton creature through a queue of (state, argument) commands. setState applies
 * each command by starting animations and setting up movement. Entering THINKING pops the next
 * pending command, or calls planRoute to refill the queue, so subclasses supply the routes and
 * speeds. onUpdate runs every tick: it counts down delays, waits for one-shot clips to finish and
 * steers toward route nodes through integrateForce, which turns world velocity into screen-space
 * steps whose speed depends on direction and depth. playOnTrack keeps trackNames and tracks in
 * step with the Spine state, and child skeletons are bound to slots lazily once their actors
 * appear.
 */
package app.spine.script

import geom.Vector2
import geom.Vector3
import kotlin.math.min
import kotlin.random.Random
import math.MathUtil
import route.RouteFinder
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.ActorScript
import rs.lib.mp.pixi.Container
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineAnimationStateListener
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import creature.SkelCreature
import util.Clock
import util.DirectionUtil
import util.Log
import core.TimeConstants
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * Subclasses must supply planRoute, getBaseWalkSpeed and getRunSpeed. Construction throws if the
 * landscape is not a VillageLandscape2, if the actor content is not a SpineObject, or if there is
 * no route finder.
 */
abstract class ScriptSpineBase(skeletonCreature: SkelCreature) : ActorScript(skeletonCreature) {

    /**
     * Placement settings for a skeleton attached to a slot. obj stays null until the skeleton is
     * actually bound, which lets attachSkeletons retry each tick until the named actor exists.
     */
    data class Attachment(
        val slot: String,
        val bone: String,
        val scale: Float,
        val angBias: Float,
        val sx: Float,
        val sy: Float,
        val x: Float,
        val y: Float,
        val mixDuration: Float,
        var obj: SpineObject?
    )

    @get:JvmName("landscapeViewValue") protected val landscapeView: LandscapeView
    protected val container: Container
    @get:JvmName("spineValue") protected val spine: SpineObject
    /**
     * Keyed by actor name, so registering the same name again replaces the earlier settings.
     */
    private val attachments = HashMap<String, Attachment>()
    private var debugEnabled = false
    private val baseSpeed: Float = 100f
    private val maxSpeed: Float = 200f
    private val defaultSpeed = 2f
    /**
     * Radius used by MOVE_RANDOM_OFFSET. At the default 0, every random offset has zero length.
     */
    private var offsetRange = 0f
    /**
     * Cap on horizontal speed in integrateForce; it applies only while the value is above about 1.
     */
    private var dampingFactor = 50f
    /**
     * Screen-speed factor for a step that points at angle 0 on screen; endSpeed applies from pi/4
     * upward, with a linear blend in between.
     */
    private var startSpeed = 35f
    private var endSpeed = 20f
    private val speedScale = 1f

    private val randomLazy = lazy { Random(Clock.now()) }

    /**
     * Current state, one of the state constants of the companion object.
     */
    @get:JvmName("stateCodeValue") @set:JvmName("stateCodeValue") var stateCode = THINKING
        protected set

    /**
     * The list of pending commands.
     *
     */
    @get:JvmName("pendingCmdList") protected val pendingCmds = ArrayList<Pair<Int, Int>>()

    /**
     * The currently playing command.
     *
     */
    private lateinit var currentCmd: Pair<Int, Int>
    @get:JvmName("cmdArgValue") @set:JvmName("cmdArgValue") protected var cmdArg = 0
    @get:JvmName("routeFinderValue") protected val routeFinder: RouteFinder
    /**
     * 1 or 2. updateTurnState picks 2 when the target lies at positive screen x, otherwise 1;
     * applyDirection and isFacingDirection map it onto the actor direction.
     */
    @get:JvmName("facingValue") @set:JvmName("facingValue") protected var facing = 1
    /**
     * World position at the start of the current move segment. onUpdate measures progress along
     * the segment from here to the target.
     */
    @get:JvmName("currentPosValue") @set:JvmName("currentPosValue") protected var currentPos = Vector2(0f)
    /**
     * Multiplier on the time scale of walk clips on track 0, and on the walking speed in
     * getCurrentSpeed.
     */
    private var walkSpeed = 1f

    @get:JvmName("moveModeValue") @set:JvmName("moveModeValue") protected var moveMode = "walk"
    /**
     * Added to the target node position. MOVE resets it, MOVE_RANDOM_OFFSET randomizes it,
     * SET_X_OFFSET sets it, and MOVE_X_OFFSET keeps whatever is already there.
     */
    private var moveOffset = Vector2(0f)
    @get:JvmName("directionModeValue") @set:JvmName("directionModeValue") protected var directionMode = DIR_RAW_TO_DIRECTION
    /**
     * Subtracted from the actor world position when reading it, and added back when integrateForce
     * writes it.
     */
    private var offset = Vector2(0f)
    /**
     * x and z hold horizontal world velocity and y holds vertical velocity; integrateForce carries
     * this value from tick to tick.
     */
    @get:JvmName("velocityValue") @set:JvmName("velocityValue") protected var velocity = Vector3(0f)
    @get:JvmName("moveSpeedValue") @set:JvmName("moveSpeedValue") protected var moveSpeed = baseSpeed

    /**
     * Entries last started by playOnTrack, indexed 0 to MAX_TRACK.
     */
    @get:JvmName("trackEntries") protected val tracks = arrayOfNulls<SpineTrackEntry>(MAX_TRACK + 1)
    /**
     * An empty string means this script has nothing recorded on that track; playOnTrack then fades
     * a higher track in from empty.
     */
    @get:JvmName("trackNameArray") protected val trackNames = arrayOf("", "", "", "")
    private var hasTurnAnimation = false
    private var hasFrom45Animation = false
    /**
     * Added to the vertical term on the next integrateForce call, then reset to zero.
     */
    private var pendingLift = 0f

    /**
     * True when one of the fallback walk clips is playing; onUpdate then skips the sideways push
     * used while the actor faces away.
     */
    private var stepping = false

    /**
     * Milliseconds left in DELAY or IDLE.
     */
    @get:JvmName("delayRemainingValue") @set:JvmName("delayRemainingValue") protected var delayRemaining = 0L

    init {
        this.landscapeView = skeletonCreature.landscapeView
        this.container = (this.landscapeView.landscape as VillageLandscape2).getActorLayer().container
        this.spine = this.actor.content as SpineObject
        this.routeFinder = checkNotNull(landscapeView.landscape.getRouteFinder())
    }

    /**
     * Projects world (x, z) onto the ground plane at height 0, giving screen-space coordinates.
     */
    fun worldToLocal(posWS: Vector2): Vector2 {
        val delta = landscapeView.getProjection().project(Vector3(posWS.getX(), 0f, posWS.getY()))
        return delta
    }

    /**
     * Inverse of worldToLocal: depth is recovered from the screen y first, then x and y are
     * unprojected at that depth.
     */
    fun localToWorld(posIS: Vector2): Vector3 {
        val z = landscapeView.getProjection().unprojectZ(posIS.getY())
        return Vector3(
            landscapeView.getProjection().unprojectX(posIS.getX(), z),
            landscapeView.getProjection().unprojectY(posIS.getY(), z),
            z
        )
    }

    /**
     * Index 0 of the route is skipped, so a route of n nodes queues n-1 MOVE commands. The return
     * value is the full count, so 0 or 1 means nothing was queued.
     */
    protected fun addRouteToNode(node: Int): Int {
        val nodeList = routeFinder.findRouteFrom(getPositionWS(), node)
        for (i in 1 until nodeList.size) {
            pendingCmds.add(Pair(MOVE, nodeList[i]))
        }
        if (TimeConstants.debug) {
            if (debugEnabled) {
                Log.debug("===" + this.actor.name + ".addRouteToNode(" + node + ") size:" + nodeList.size)
                for (i in 1 until nodeList.size) {
                    Log.debug("===    " + i + ") " + nodeList[i])
                }
            }
        }
        return nodeList.size
    }

    /**
     * Same queueing rule as addRouteToNode, but between two given nodes instead of from the
     * current position.
     */
    protected fun addRouteBetween(fromNode: Int, toNode: Int): Int {
        val nodeList = routeFinder.findRoute(fromNode, toNode)
        for (i in 1 until nodeList.size) {
            pendingCmds.add(Pair(MOVE, nodeList[i]))
        }
        if (TimeConstants.debug) {
            if (debugEnabled) {
                Log.debug("===" + this.actor.name + ".addRouteToNode(" + fromNode + "," + toNode + ") size:" + nodeList.size)
                for (i in 1 until nodeList.size) {
                    Log.debug("===    " + i + ") " + nodeList[i])
                }
            }
        }
        return nodeList.size
    }

    /**
     * Fills the pending commands when they run out.
     */
    abstract fun planRoute()

    /**
     * Returns the difference after projection, so its x sign tells screen left from right;
     * updateTurnState relies on this to choose facing.
     */
    protected fun getDeltaWS(srcWS: Vector2, dstWS: Vector2): Vector2 {
        val dstIS = worldToLocal(dstWS)
        val srcIS = worldToLocal(srcWS)
        return dstIS.sub(srcIS)
    }

    /**
     * Only stores the settings with a null obj. attachSkeletons binds them once a SkelCreature
     * child with this name is in the container.
     */
    fun registerAttachment(slot: String, bone: String, scale: Float, angBias: Float, sx: Float, sy: Float, x: Float, y: Float, mixDuration: Float, actorName: String) {
        attachments.put(actorName, Attachment(slot, bone, scale, angBias, sx, sy, x, y, mixDuration, null))
    }

    /**
     * Binds the skeleton at once and records it as already attached. It throws if the actor is not
     * a SkelCreature or if its name is null.
     */
    fun attachActor(slot: String, bone: String, scale: Float, angBias: Float, sx: Float, sy: Float, x: Float, y: Float, mixDuration: Float, actor: Actor) {
        val name = actor.name as String
        val creature = checkNotNull(actor as? SkelCreature)
        val controller = creature.getBody()
        val attachedSpine = controller.spine
        spine.attachSkeletonToSlot(slot, bone, scale, angBias, sx, sy, x, y, mixDuration, attachedSpine)
        attachments.put(name, Attachment(slot, bone, scale, angBias, sx, sy, x, y, mixDuration, attachedSpine))
    }

    fun removeAttachment(actorName: String, slot: String) {
        spine.removeSkeletonFromSlot(slot)
        attachments.remove(actorName)
    }

    /**
     * Runs at the start of every onUpdate. Entries whose obj is set are skipped, so each
     * registration is bound once; actors that are missing or not SkelCreatures are retried on
     * later ticks.
     */
    private fun attachSkeletons() {
        for (childIt in attachments.entries) {
            if (childIt.value.obj == null) {
                val child = container.getChildByNameOrNull(childIt.key)
                if (child !is SkelCreature) continue
                val attachment = childIt.value
                val controller = child.getBody()
                val attachedSpine = controller.spine
                spine.attachSkeletonToSlot(attachment.slot, attachment.bone, attachment.scale, attachment.angBias, attachment.sx, attachment.sy, attachment.x, attachment.y, attachment.mixDuration, attachedSpine)
                attachment.obj = attachedSpine
            }
        }
    }

    /**
     * Example: going from walk/default to walk/from_45 returns walk/0_45, and going from
     * walk/from_45 back to walk/stop returns walk/45_0. Every other pair, including idle names,
     * returns null, so no clip is inserted.
     */
    protected open fun getTransitionAnimation(cur: String, next: String): String? {
        when (cur) {
            "walk/start", "walk/turn", "walk/default", "walk/stop" -> {
                when (next) {
                    "walk/from_45" -> return "walk/0_45"
                    "walk/start", "walk/turn", "walk/default", "walk/stop" -> return null
                }
                return null
            }
            "walk/from_45" -> {
                when (next) {
                    "walk/start", "walk/turn", "walk/default", "walk/stop" -> return "walk/45_0"
                    "walk/from_45" -> return null
                }
                return null
            }
        }
        return null
    }

    /**
     * At the default 0, every animation switch is immediate unless a subclass overrides this.
     */
    protected open fun getMixDuration(cur: String, next: String): Float {
        return 0f
    }

    /**
     * Only walk/ clips on track 0 follow walkSpeed; everything else plays at 1, before the speed
     * scale is applied.
     */
    protected open fun getAnimationSpeed(trIndex: Int, name: String): Float {
        if (name.startsWith("walk/")) {
            if (trIndex == 0) {
                return walkSpeed
            }
        }
        return 1f
    }

    /**
     * Reuse rule: with the same name and no force, the existing entry is kept while it is still
     * running, and always when loop is set. Calling it twice with walk/default therefore keeps the
     * first loop, while a finished one-shot clip is started again.
     */
    protected open fun playOnTrack(trIndex: Int, name: String, loop: Boolean = true, force: Boolean = false): SpineTrackEntry? {
        val existing = name == trackNames[trIndex]
        if (existing && !force) {
            val current = tracks[trIndex]
            if ((current != null && !current.isComplete()) || loop) {
                return tracks[trIndex]
            }
        }
        val entry: SpineTrackEntry
        // A higher track with nothing recorded first gets an empty animation, then the clip is
        // queued after it, so the clip fades in from nothing instead of snapping.
        if (trIndex > 0 && trackNames[trIndex] == "") {
            spine.state.setEmptyAnimation(trIndex, 0f)
            entry = spine.state.addAnimation(trIndex, name, loop, 0f)
        } else {
            entry = spine.setAnimation(trIndex, name, loop, force)
        }
        // When the animation is missing, the records are cleared so that a later call is not
        // treated as a reuse.
        if (entry.isNull()) {
            trackNames[trIndex] = ""
            tracks[trIndex] = null
            Log.warning("===" + this.actor.name + ": No such animation \"" + name + "\" track:" + trIndex)
            return null
        }
        // trackNames still holds the previous name here, so the mix is computed from the old clip
        // to the new one.
        val mixDuration = getMixDuration(trackNames[trIndex], name)
        val speed = getSpeedScale() * getAnimationSpeed(trIndex, name)
        entry.setMixDuration(mixDuration)
        entry.setTimeScale(speed)
        // Applies the new pose at once instead of waiting for the next frame.
        spine.update(0f)
        if (TimeConstants.debug) {
            if (debugEnabled) {
                val trackDuration = entry.getTrackDuration()
                Log.debug("===  " + this.actor.name + ": tr" + trIndex + ": \"" + trackNames[trIndex] + "\" > \"" + name + "\" mix=" + mixDuration + " loop=" + loop + " speed=" + speed + " dur=" + trackDuration)
                if (name == trackNames[trIndex]) {
                    val previous = tracks[trIndex]
                    Log.debug("===  " + this.actor.name + ": condition to reuse: " + !force + " && (" + (previous != null && !previous.isComplete()) + " || " + loop + ")")
                }
            }
        }
        // The records are written last so that getMixDuration and the debug log above still see
        // the previous name.
        trackNames[trIndex] = name
        tracks[trIndex] = entry
        return entry
    }

    /**
     * MODE_WALK, MODE_RUN and SET_X_OFFSET recurse into THINKING, which pops the next command. A
     * queue of [MODE_RUN, MOVE 5] is therefore applied in a single call, ending in MOVE with run
     * clips.
     */
    protected open fun setState(state: Int, arg: Int = 0) {
        val prevState = stateCode
        stateCode = state
        cmdArg = arg
        when (state) {
            MODE_WALK -> {
                spine.setAlpha(1f)
                setWalkMode()
                setState(THINKING)
            }
            MODE_RUN -> {
                spine.setAlpha(1f)
                setRunMode()
                setState(THINKING)
            }
            THINKING -> {
                advanceRoute(prevState)
            }
            // Only arms the countdown; onUpdate returns to THINKING once it reaches zero.
            DELAY -> {
                this.delayRemaining = arg.toLong()
            }
            IDLE -> {
                spine.setAlpha(1f)
                this.delayRemaining = arg.toLong()
                // The first existing name wins. In run mode, for example, it tries run/idle, then
                // idle/default, then idle.
                val animNames = listOf(getMoveMode() + "/idle", "idle/default", "idle")
                for (animName in animNames) {
                    if (spine.state.hasAnimation(animName)) {
                        val transition = getTransitionAnimation(trackNames[0], animName)
                        if (transition != null && spine.state.hasAnimation(transition)) {
                            playOnTrack(0, transition, false, false)
                            playOnTrack(0, animName, true, true)
                        } else {
                            playOnTrack(0, animName, true, false)
                        }
                        return
                    }
                }
                Log.warning("ScriptSpineBase.setState() Can't find animation for idle")
            }
            MOVE -> {
                moveOffset = Vector2(0f)
                updateTurnState(arg)
            }
            END -> {
                hideSplash()
                finish()
            }
            // A one-shot clip; onUpdate moves the actor along its facing and returns to THINKING
            // once track 0 completes.
            START_WALK -> {
                playOnTrack(0, getMoveMode() + "/start", false)
            }
            STOP_WALK -> {
                // Tries mode/stop first and mode/end second. The clip is forced so that a stop is
                // not skipped as a reuse.
                val animNames = listOf(getMoveMode() + "/stop", getMoveMode() + "/end")
                for (animName in animNames) {
                    if (spine.state.hasAnimation(animName)) {
                        val transition = getTransitionAnimation(trackNames[0], animName)
                        if (transition != null && spine.state.hasAnimation(transition)) {
                            playOnTrack(0, transition, false, false)
                            playOnTrack(0, animName, false, true)
                        } else {
                            playOnTrack(0, animName, false, true)
                        }
                        return
                    }
                }
                Log.warning("ScriptSpineBase.setState() Can't find animation to stop walking")
            }
            // The angle is drawn from 0 to 360 and the length from 0 up to offsetRange, so each
            // visit to a node lands at a different spot around it.
            MOVE_RANDOM_OFFSET -> {
                val angle = Random.nextFloat() * 360f
                val mag = Random.nextFloat() * offsetRange
                moveOffset = Vector2(mag, 0f).rotate(angle)
                updateTurnState(arg)
            }
            MOVE_X_OFFSET -> {
                updateTurnState(arg)
            }
            // Sets a fixed horizontal offset for the following MOVE_X_OFFSET commands, then
            // continues with the next command.
            SET_X_OFFSET -> {
                moveOffset = Vector2(arg.toFloat(), 0f)
                setState(THINKING)
            }
        }
    }

    protected open fun setMoveMode(mode: String) {
        moveMode = mode
    }

    protected open fun getMoveMode(): String {
        return moveMode
    }

    /**
     * DIR_FORCE_RIGHT and unknown modes count as facing, so the sideways push in onUpdate never
     * happens for them.
     */
    private fun isFacingDirection(): Boolean {
        when (directionMode) {
            DIR_DIRECTION_TO_RAW -> {
                return actor.getDirection() == DirectionUtil.opposite(facing)
            }
            DIR_RAW_TO_DIRECTION -> {
                return actor.getDirection() == facing
            }
            else -> {
                return true
            }
        }
    }

    /**
     * Restores stateCode before dispatching, so setState sees the state that was active before
     * THINKING as its previous state, not THINKING itself.
     */
    private fun applyCommand(cmd: Pair<Int, Int>, prevState: Int) {
        stateCode = prevState
        setState(cmd.first, cmd.second)
    }

    /**
     * Starts the next pending command, asking [planRoute] for more when none are left.
     *
     * @param prevState the state that was active before thinking.
     */
    private fun advanceRoute(prevState: Int) {
        // If planRoute adds nothing, the script stays in THINKING. onUpdate has no branch for that
        // state, so the actor waits until setState is called from elsewhere.
        if (pendingCmds.isEmpty()) {
            planRoute()
            if (pendingCmds.isEmpty()) {
                return
            }
        }
        // currentCmd is lateinit, so getCurrentCmd throws if it is called before the first command
        // is popped.
        currentCmd = pendingCmds.get(0)
        pendingCmds.removeFirst()
        applyCommand(currentCmd, prevState)
    }

    /**
     * Called with the node index when a move segment reaches its target, just before the next
     * command starts.
     */
    protected open fun onCommandEnd(cmd: Int) {
    }

    /**
     * Sets the segment start and picks facing from the screen delta. If facing changes and turn
     * clips exist, the turn plays first and walking starts from its listener, using the delta
     * captured here.
     */
    private fun updateTurnState(arg: Int) {
        spine.setAlpha(1f)
        currentPos = getPositionWS()
        val nextCell = routeFinder.getNode(arg)
        val targetPos = nextCell.getPosition().add(moveOffset)
        val delta = getDeltaWS(currentPos, targetPos)
        // Example: a screen delta x of 3 gives 2; a delta x of 0 or less gives 1.
        val newFacing = if (delta.getX() > 0f) 2 else 1
        if (hasTurnAnimation && facing != newFacing) {
            facing = newFacing
            // hasTurnAnimation only checks walk/turn, so in run mode this name must exist too, or
            // the code falls straight through to playWalkAnimation.
            val animName = getMoveMode() + "/turn"
            val transition = getTransitionAnimation(trackNames[0], animName)
            if (!spine.state.hasAnimation(animName)) {
                playWalkAnimation(delta)
                return
            }
            val turnTrack: SpineTrackEntry?
            if (transition != null && spine.state.hasAnimation(transition)) {
                playOnTrack(0, transition, false, false)
                turnTrack = playOnTrack(0, animName, false, true)
            } else {
                turnTrack = playOnTrack(0, animName, false, false)
            }
            if (turnTrack != null) {
                val renderer = this.landscapeView.renderer
                turnTrack.setListener(object : SpineAnimationStateListener(renderer) {
                    override fun onEvent(state: SpineAnimationState, eventType: Int, trackEntry: SpineTrackEntry, eventName: String) {
                        if (eventType == 3) {
                            playWalkAnimation(delta)
                        }
                    }
                })
            }
        } else {
            facing = newFacing
            playWalkAnimation(delta)
        }
    }

    /**
     * Chooses a directional walk clip when the skeleton has the 45-degree set. Example: a
     * direction angle of 30 degrees picks mode/45 when the direction is frontal and mode/from_45
     * otherwise; under 10 degrees it keeps mode/default, and from 60 degrees it uses mode/90 or
     * mode/from_90.
     */
    private fun playWalkAnimation(delta: Vector2) {
        var animationName = getMoveMode() + "/default"
        if (hasFrom45Animation) {
            val dir = delta.normalized()
            val frontal = dir.getY() > -0.1f
            // 57.29578 converts radians to degrees.
            val degrees = dir.angle() * 57.29578f
            val candidate = if (frontal) {
                if (degrees < 10f) {
                    animationName
                } else if (degrees < 60f) {
                    getMoveMode() + "/45"
                } else {
                    getMoveMode() + "/90"
                }
            } else {
                if (degrees < 10f) {
                    animationName
                } else if (degrees < 60f) {
                    getMoveMode() + "/from_45"
                } else {
                    getMoveMode() + "/from_90"
                }
            }
            if (this.spine.state.hasAnimation(candidate)) {
                animationName = candidate
            } else if (TimeConstants.debug && debugEnabled) {
                Log.warning("===  " + this.actor.name + ": can't find : \"" + candidate + "\". Animation can look weird")
            }
        }
        // Fallback order: the chosen mode clip, then walk_normal or walk_flip by facing, then a
        // clip named after the move mode itself. Both fallbacks set stepping, and only the last
        // one applies the direction.
        if (spine.state.hasAnimation(animationName)) {
            val transition = getTransitionAnimation(trackNames[0], animationName)
            if (transition != null && spine.state.hasAnimation(transition)) {
                playOnTrack(0, transition, false, false)
                playOnTrack(0, animationName, true, true)
            } else {
                playOnTrack(0, animationName, true, false)
            }
            applyDirection()
            stepping = false
        } else {
            animationName = if (facing == 1) "walk_normal" else "walk_flip"
            if (spine.state.hasAnimation(animationName)) {
                playOnTrack(0, animationName, true, false)
                stepping = true
            } else {
                val moveMode = getMoveMode()
                if (spine.state.hasAnimation(moveMode)) {
                    playOnTrack(0, moveMode, true, false)
                    applyDirection()
                    stepping = true
                } else {
                    Log.warning("ScriptSpineBase.setState() Can't find animation for walk (actor=" + this.actor.name + " moveMode=" + getMoveMode() + ")")
                }
            }
        }
    }

    /**
     * Unknown modes leave the actor direction unchanged.
     */
    protected fun applyDirection() {
        when (directionMode) {
            DIR_DIRECTION_TO_RAW -> actor.setDirection(DirectionUtil.opposite(facing))
            DIR_RAW_TO_DIRECTION -> actor.setDirection(facing)
            DIR_FORCE_RIGHT -> actor.setDirection(2)
        }
    }

    /**
     * Speed follows the clip on track 0. Turn clips give 0, so the actor halts while turning; walk
     * clips give the base walk speed times walkSpeed; run clips give the run speed; any other clip
     * gives 0.
     */
    protected open fun getCurrentSpeed(): Float {
        val trackEntry = spine.state.getCurrent(0)
        if (trackEntry != null) {
            val name = trackEntry.animationName
            if (name != null && !name.endsWith("/turn")) {
                if (name.startsWith("walk")) {
                    return getBaseWalkSpeed() * walkSpeed
                }
                if (name.startsWith("run")) {
                    return getRunSpeed()
                }
            }
        }
        return 0f
    }

    /**
     * Lifts a ground-plane force into x and z, with zero vertical force.
     */
    protected fun applyForce(force: Vector2, speed: Float, dt: Float) {
        integrateForce(Vector3(force.getX(), 0f, force.getY()), speed, dt)
    }

    /**
     * Each call adds (force + vertical term) * dt to velocity, then decays the horizontal part by
     * exp(-dt * speed); with dt 0.016 and speed 2 that factor is about 0.9685. Movement uses the
     * average of the old and new velocity. Vertical position is clamped at 0 whenever it reaches
     * or passes it.
     */
    protected fun integrateForce(force: Vector3, speed: Float, dt: Float) {
        val positionWS = Vector2(actor.getWorldX(), actor.getWorldZ()).sub(offset)
        val gravity = Vector3(0f, pendingLift + 100f, 0f)
        pendingLift = 0f
        val velocityOld = velocity
        val velocityNew = velocityOld.add(force.add(gravity).mul(dt))
        velocity = velocityNew
        velocityNew.set(velocityNew.getXz().mul(Math.exp((-dt * speed).toDouble()).toFloat()))
        if (dampingFactor > 1.0001f) {
            velocity.getXz().limit(dampingFactor)
        }
        val velocityAvg = velocityOld.add(velocity).mul(0.5f)
        actor.setWorldY(actor.getWorldY() + velocityAvg.getY() * dt)
        if (actor.getWorldY() >= 0f) {
            actor.setWorldY(0f)
            velocity.setY(0f)
            velocityAvg.setY(0f)
        }
        // No horizontal move happens when x exceeds 10000 or the average horizontal speed is under
        // 1e-6.
        if (positionWS.getX() > 10000f || velocityAvg.getXz().length() <= 1.0E-6f) {
            return
        }
        val nextPositionWS = positionWS.add(velocityAvg.getXz().mul(dt))
        val positionIS = worldToLocal(positionWS)
        val forceIS = worldToLocal(nextPositionWS).sub(positionIS)
        // A zero-length screen step cannot be normalized, so the call stops here.
        if (forceIS.length() <= 1.0E-6f) {
            return
        }
        forceIS.normalize()
        // Example: a screen direction at pi/8 gives frontal 0.25, so the blend is 35 + (20 - 35) *
        // 0.25 = 31.25 with the default speeds.
        val frontal = forceIS.angle() * 2f / Math.PI.toFloat()
        val frontalFactor = MathUtil.clamp(frontal, 0f, 0.5f)
        val start = startSpeed
        // The screen step grows with the projection scale at the current depth, the world speed
        // and the speed scale.
        val forwardSpeed = (start + (endSpeed - start) * frontalFactor) * landscapeView.getProjection().getScale(positionWS.getY()) * velocityAvg.length() * getSpeedScale()
        // The new screen point is unprojected back to world space before the offset is added.
        val newPositionWS = localToWorld(positionIS.add(forceIS.mul(dt).mul(forwardSpeed))).getXz().add(offset)
        actor.setWorldX(newPositionWS.getX())
        actor.setWorldZ(newPositionWS.getY())
        // Throws if the projection produced a non-finite position.
        check(actor.getWorldX().isFinite())
        check(actor.getWorldZ().isFinite())
    }

    /**
     * onInit runs before the feature checks and the first THINKING, so subclasses can configure
     * the script and queue commands before the first command is popped.
     */
    override fun onStart() {
        super.onStart()
        onInit()
        spine.setPlaying(true)
        actor.vx = 0f
        actor.setZOrderUpdateEnabled(true)
        hasTurnAnimation = spine.state.hasAnimation("walk/turn")
        hasFrom45Animation = spine.state.hasAnimation("walk/45") || spine.state.hasAnimation("walk/from_45")
        setState(THINKING)
    }

    /**
     * Fraction of the current clip on track 0 that has played; returns 0 when nothing is playing.
     */
    fun getTrackProgress(): Float {
        val trackEntry = spine.state.getCurrent(0) ?: return 0f
        return trackEntry.getTrackTime() / trackEntry.getTrackDuration()
    }

    /**
     * dt is in milliseconds; the physics in integrateForce works in seconds.
     */
    override fun onUpdate(dt: Long) {
        attachSkeletons()
        val dtSeconds = dt * 0.001f
        when (stateCode) {
            DELAY -> {
                // At most 50 ms are counted per tick, so a 200 ms frame shortens the delay by only
                // 50.
                this.delayRemaining -= min(50L, dt)
                if (this.delayRemaining <= 0L) {
                    setState(THINKING)
                }
                return
            }
            IDLE -> {
                // Zero force lets leftover velocity decay and the actor settle to height 0 while
                // it idles.
                val accelIdle = Vector3(0f)
                integrateForce(accelIdle, getDefaultSpeed(), dtSeconds)
                this.delayRemaining -= min(50L, dt)
                if (this.delayRemaining <= 0L) {
                    setState(THINKING)
                }
                return
            }
            START_WALK, STOP_WALK -> {
                // Pushes along facing at the clip's speed. When that speed is 0, a damping rate of
                // 4 brings the actor to rest.
                val sign = DirectionUtil.sign(this.facing)
                val speed = getCurrentSpeed()
                val decel = if (speed > 0f) getDefaultSpeed() else 4f
                applyForce(Vector2(speed * sign, 0f), decel, dtSeconds)
                // A missing entry counts as done, so the state ends at once.
                val entry = this.tracks[0]
                if (entry != null && !entry.isComplete()) {
                    return
                }
                setState(THINKING)
                return
            }
            MOVE, MOVE_RANDOM_OFFSET, MOVE_X_OFFSET -> {
                val position = getPositionWS()
                val target = routeFinder.getNode(getCurrentCmd().second).getPosition().add(moveOffset)
                val segment = target.sub(currentPos)
                // t = dot(segment, position - start) / |segment|^2 measures progress along the
                // segment. Example: from (0,0) to (10,0) at position (10.5,2), t is 1.05, so the
                // segment is done. A near-zero segment also ends the command.
                if (segment.dot(position.sub(currentPos)) / segment.dot(segment) >= 1f || segment.length() < 1.0E-6f) {
                    onCommandEnd(getCurrentCmd().second)
                    setState(THINKING)
                } else if (!this.isFacingDirection() && !this.stepping) {
                    val moveVelocity = Math.signum(target.getX() - position.getX()) * getCurrentSpeed()
                    applyForce(Vector2(-moveVelocity, 0f), getDefaultSpeed(), dtSeconds)
                } else {
                    // Otherwise the actor is steered straight at the target at the speed of the
                    // current clip.
                    applyForce(target.sub(position).normalized().mul(getCurrentSpeed()), getDefaultSpeed(), dtSeconds)
                }
            }
        }
    }

    /**
     * Gives a readable name for a state; unknown codes come back as their number.
     */
    open fun getStateName(stateCode: Int): String {
        when (stateCode) {
            MOVE -> return "MOVE"
            IDLE -> return "IDLE"
            THINKING -> return "THINKING"
            DELAY -> return "DELAY"
            END -> return "END"
            START_WALK -> return "START_WALK"
            STOP_WALK -> return "STOP_WALK"
            MODE_WALK -> return "SET_MODE_WALK"
            MODE_RUN -> return "SET_MODE_RUN"
            MOVE_RANDOM_OFFSET -> return "MOVE_RANDOM_OFFSET"
            MOVE_X_OFFSET -> return "MOVE_X_OFFSET"
            SET_X_OFFSET -> return "SET_X_OFFSET"
        }
        return stateCode.toString()
    }

    protected fun setDebugEnabled(value: Boolean) {
        debugEnabled = value
    }

    protected fun setVelocity(value: Vector3) {
        velocity = value
    }

    protected open fun setMoveSpeed(value: Float) {
        moveSpeed = value
    }

    protected fun setDirectionMode(modeVal: Int) {
        directionMode = modeVal
    }

    protected fun setStateCode(value: Int) {
        stateCode = value
    }

    protected fun setOffsetRange(value: Float) {
        offsetRange = value
    }

    protected fun setDampingFactor(value: Float) {
        dampingFactor = value
    }

    protected fun setStartSpeed(value: Float) {
        startSpeed = value
    }

    protected fun setEndSpeed(value: Float) {
        endSpeed = value
    }

    /**
     * Multiplies both the animation time scale and the screen-space walking speed.
     */
    protected open fun getSpeedScale(): Float {
        return speedScale
    }

    /**
     * Used as the velocity damping rate in integrateForce.
     */
    protected open fun getDefaultSpeed(): Float {
        return defaultSpeed
    }

    protected abstract fun getBaseWalkSpeed(): Float

    protected abstract fun getRunSpeed(): Float

    protected fun setFacing(h: Int) {
        facing = h
    }

    protected open fun getMoveSpeed(): Float {
        return moveSpeed
    }

    protected fun setCmdArg(argVal: Int) {
        cmdArg = argVal
    }

    protected fun setCurrentCmd(currentCmd: Pair<Int, Int>) {
        this.currentCmd = currentCmd
    }

    protected fun getRouteFinder(): RouteFinder {
        return routeFinder
    }

    protected fun getPendingCmds(): MutableList<Pair<Int, Int>> {
        return pendingCmds
    }

    protected fun getCurrentPos(): Vector2 {
        return currentPos
    }

    protected fun setCurrentPos(currentPos: Vector2) {
        this.currentPos = currentPos
    }

    /**
     * Within this class, movement reads getCurrentSpeed; moveSpeed is only stored here and
     * returned by getMoveSpeed.
     */
    protected fun setWalkMode() {
        setMoveMode("walk")
        setMoveSpeed(getBaseWalkSpeed())
    }

    protected fun setRunMode() {
        setMoveMode("run")
        setMoveSpeed(getRunSpeed())
    }

    protected fun setWalkSpeed(ws: Float) {
        this.walkSpeed = ws
    }

    protected fun getWalkSpeed(): Float {
        return walkSpeed
    }

    protected fun getFacing(): Int {
        return facing
    }

    protected fun getCurrentCmd(): Pair<Int, Int> {
        return currentCmd
    }

    protected fun getCmdArg(): Int {
        return cmdArg
    }

    protected fun getLandscapeView(): LandscapeView {
        return landscapeView
    }

    protected fun getTrackNames(): Array<String> {
        return trackNames
    }

    protected fun getMoveOffset(): Vector2 {
        return moveOffset
    }

    protected fun getSpine(): SpineObject {
        return spine
    }

    protected fun getTracks(): Array<SpineTrackEntry?> {
        return tracks
    }

    protected fun getVelocity(): Vector3 {
        return velocity
    }

    protected fun getOffset(): Vector2 {
        return offset
    }

    protected fun getDelayRemaining(): Long {
        return delayRemaining
    }

    protected fun setDelayRemaining(delay: Long) {
        this.delayRemaining = delay
    }

    protected fun getRandom(): Random {
        return randomLazy.value
    }

    protected fun isDebugEnabled(): Boolean {
        return debugEnabled
    }

    fun getStateCode(): Int {
        return stateCode
    }

    /**
     * The actor's world x and z as a 2D point, less the offset.
     */
    protected fun getPositionWS(): Vector2 {
        return Vector2(actor.getWorldX(), actor.getWorldZ()).sub(offset)
    }

    /**
     * Hook called once from onStart, after super.onStart and before the first command runs.
     */
    open fun onInit() {
    }

    /**
     * Clearing the name makes the next playOnTrack on this track treat it as empty and fade it in
     * again.
     */
    protected fun stopAnimation(trackIndex: Int, mixDuration: Float = 0f) {
        spine.state.setEmptyAnimation(trackIndex, mixDuration)
        trackNames[trackIndex] = ""
        if (TimeConstants.debug) {
            if (debugEnabled) {
                Log.debug("===  " + actor.name + ": tr" + trackIndex + ": ----- mix=" + mixDuration)
            }
        }
    }

    /**
     * True only during a MOVE command while in run mode.
     */
    fun isRunning(): Boolean {
        return stateCode == MOVE && getMoveMode() == "run"
    }

    // The property forms of getters above, as the subclasses read them.
    protected val positionWS: Vector2
        @JvmName("positionWSValue") get() = getPositionWS()

    protected val random: Random
        @JvmName("randomValue") get() = getRandom()

    val trackProgress: Float
        @JvmName("trackProgressValue") get() = getTrackProgress()

    protected var isDebugEnabled: Boolean
        @JvmName("isDebugEnabledValue") get() = debugEnabled
        @JvmName("setDebugEnabledValue") set(value) {
            debugEnabled = value
        }

    /** Attaches the skeleton registered for the actor to the slot again, if it has been attached. */
    protected fun attachSkeletonTrack(actorName: String, slot: String) {
        // Reuses the stored placement but with the slot given here; it does nothing if the actor
        // was never registered or is not yet bound. The stored slot itself is not updated.
        val a = attachments[actorName] ?: return
        val obj = a.obj ?: return
        spine.attachSkeletonToSlot(slot, a.bone, a.scale, a.angBias, a.sx, a.sy, a.x, a.y, a.mixDuration, obj)
    }

    /** Hides the splash effects of a scene; scenes with splashes extend it. */
    open fun hideSplash() {
    }

    /**
     * State codes 1 to 12 serve both as stateCode and as the first element of each command pair.
     * MAX_TRACK 3 means four tracks, 0 to 3. The direction modes choose how facing maps to the
     * actor direction: DIR_DIRECTION_TO_RAW uses the opposite, DIR_RAW_TO_DIRECTION uses it as is,
     * and DIR_FORCE_RIGHT always sets direction 2.
     */
    companion object {

        const val MOVE = 1

        const val IDLE = 2

        const val THINKING = 3

        const val DELAY = 4

        const val END = 5

        const val START_WALK = 6

        const val STOP_WALK = 7

        const val MODE_WALK = 8

        const val MODE_RUN = 9

        const val MOVE_RANDOM_OFFSET = 10

        const val MOVE_X_OFFSET = 11

        const val SET_X_OFFSET = 12

        const val MAX_TRACK = 3

        const val DIR_DIRECTION_TO_RAW = 0

        const val DIR_RAW_TO_DIRECTION = 1

        const val DIR_FORCE_RIGHT = 2
    }
}
