/*
 * Runs a dog through a randomized fitness routine. onStart places the actor at route node 2 and
 * sets its spine alpha to 0. It then queues a delay, moves to node 9, adds the workout stages
 * chosen by workoutType, and queues the return to node 2 and END. Queued codes from 2000 up are
 * handled in setState here, which plays one fitnes animation on track 0; lower codes go to the
 * base class. onUpdate falls back to THINKING when track 0 completes, except for the moon walk,
 * which slides the actor along X and exits through an event listener. setSelectedLevel affects
 * only the next onStart.
 */
package app.village.scene

import creature.SkelCreature
import random.RandomSourceFactory
import geom.Vector2
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineAnimationStateListener
import rs.lib.mp.spine.SpineTrackEntry
import util.Clock
import util.Log
import core.TimeConstants

/**
 * workoutType is fixed per instance and read only in onStart, where it picks which stage builder
 * fills the queue.
 */
class FitnessActor(
    planner: DogActionPlanner,
    creature: SkelCreature,
    private val workoutType: Int,
) : HomeDoorActor(planner, creature) {
    companion object {
        /**
         * Workout types select addWorkoutStages, addMixedStages or addLotosStages; any other value
         * queues no stages, only the walk out and back.
         */
        const val WORKOUT_BAR: Int = 0
        const val WORKOUT_WEIGHT: Int = 1
        const val WORKOUT_LOTUS: Int = 2

        /**
         * Stage codes start at 2000 because setState passes every code below 2000 to the base
         * class. Only the numeric values matter, and each must be distinct, since they are matched
         * in setState, onUpdate and getStateName.
         */
        const val STATE_START_PRESS: Int = 2000
        const val STATE_PRESS: Int = 2002
        const val STATE_STOP_PRESS: Int = 2001
        const val STATE_BREATH: Int = 2003
        const val STATE_PLANK_START: Int = 2004
        const val STATE_PLANK_IDLE: Int = 2005
        const val STATE_PLANK_STOP: Int = 2006
        const val STATE_WORKOUT1: Int = 2007
        const val STATE_WORKOUT2: Int = 2008
        const val STATE_WORKOUT3: Int = 2009
        const val STATE_WORKOUT4: Int = 2010
        const val STATE_SLOPES: Int = 2011
        const val STATE_WHEEL: Int = 2012
        const val STATE_SITUP: Int = 2013
        const val STATE_MOON_WALK_RIGHT: Int = 2014
        const val STATE_MOON_WALK_LEFT: Int = 2015
        const val STATE_LOTOS1_START: Int = 2016
        const val STATE_LOTOS1_IDLE: Int = 2017
        const val STATE_LOTOS1_STOP: Int = 2018
        const val STATE_LOTOS2_START: Int = 2019
        const val STATE_LOTOS2_IDLE: Int = 2020
        const val STATE_LOTOS2_FLY: Int = 2021
        const val STATE_LOTOS2_STOP: Int = 2022
    }

    /**
     * Becomes the argument of the first DELAY entry and is reset to 0 once onStart has queued it.
     */
    private var selectedLevel: Int = 0
    /**
     * Holds the moon walk animation entry so onUpdate can turn its progress into an X position.
     */
    private lateinit var trackMoonwalk: SpineTrackEntry

    init {
        // DIR_DIRECTION_TO_RAW is set once at construction, before any stage changes facing.
        setDirectionMode(DIR_DIRECTION_TO_RAW)
    }

    /**
     * The whole routine is queued here at once, so every random choice is fixed before the first
     * stage plays.
     */
    override fun onStart() {
        // The actor starts at node 2, with Z offset by 2 from that node's Y coordinate, and
        // invisible at alpha 0.
        val node = getRouteFinder().getNode(2)
        val p = node.position
        actor.setWorldX(p.getX())
        actor.setWorldZ(p.getY() + 2f)
        getSpine().setAlpha(0f)

        // Seeded from the current clock, so two actors started at the same instant draw the same
        // lotus detour.
        val random = RandomSourceFactory.create(Clock.now())
        var middleEndAction = 0
        // Only lotus routines can take the detour, and only when nextInt(2) yields 0.
        if (workoutType == WORKOUT_LOTUS && random.nextInt(2) == 0) {
            middleEndAction = 1
        }

        // selectedLevel is read before the reset at the end of onStart, so the delay uses the
        // level set just before this call.
        getPendingCmds().add(Pair(DELAY, selectedLevel))
        getPendingCmds().add(Pair(1001, 0))
        getPendingCmds().add(Pair(1002, 0))
        getPendingCmds().add(Pair(1005, 0))
        getPendingCmds().add(Pair(MOVE, 9))

        // With the detour, the path becomes node 9, 7, 8, then the stages, then 7 and 9 again
        // before heading back to node 2.
        if (middleEndAction != 0) {
            getPendingCmds().add(Pair(MOVE, 7))
            getPendingCmds().add(Pair(MOVE, 8))
        }

        when (workoutType) {
            WORKOUT_BAR -> addWorkoutStages()
            WORKOUT_WEIGHT -> addMixedStages()
            WORKOUT_LOTUS -> addLotosStages()
        }

        if (middleEndAction != 0) {
            getPendingCmds().add(Pair(MOVE, 7))
            getPendingCmds().add(Pair(MOVE, 9))
        }

        getPendingCmds().add(Pair(MOVE, 2))
        getPendingCmds().add(Pair(1004, 0))
        getPendingCmds().add(Pair(END, 0))

        // The base start runs only after the queue is complete, so it sees the full command list.
        super.onStart()

        // Resetting means a later onStart without a new setSelectedLevel call queues a delay
        // argument of 0.
        selectedLevel = 0
    }

    /**
     * Overridden with an empty body, so the base planning step does nothing for this actor.
     */
    override fun planRoute() {
        // no-op
    }

    override fun setState(state: Int, arg: Int) {
        if (TimeConstants.debug && isDebugEnabled()) {
            Log.debug("===" + actor.name + ".setState(" + getStateName(state) + ", " + arg + ")")
        }
        // Read before setStateCode overwrites it, so the WHEEL branch can tell a repeated wheel
        // from a first one.
        val oldState = getStateCode()
        // Codes below 2000 return here without touching the state code or argument, leaving both
        // to the base class.
        if (state < 2000) {
            super.setState(state, arg)
            return
        }
        setStateCode(state)
        setCmdArg(arg)
        when (state) {
            STATE_START_PRESS -> {
                playOnTrack(0, "fitnes/press_start", false)
                // Most opening and single-shot stages clear velocity so the actor does not drift
                // while the animation plays.
                getVelocity().set(Vector2(0f))
            }

            STATE_STOP_PRESS -> playOnTrack(0, "fitnes/press_finish", false, true)
            STATE_PRESS -> playOnTrack(0, "fitnes/press_anmation", false, true)
            STATE_BREATH -> {
                playOnTrack(0, "fitnes/breath_after_workout", false, true)
                getVelocity().set(Vector2(0f))
            }

            STATE_PLANK_START -> {
                playOnTrack(0, "fitnes/workout_plank_start", false)
                getVelocity().set(Vector2(0f))
            }

            STATE_PLANK_IDLE -> playOnTrack(0, "fitnes/workout_plank_idle", false, true)
            STATE_PLANK_STOP -> playOnTrack(0, "fitnes/workout_plank_finish", false, true)
            STATE_WORKOUT1 -> {
                playOnTrack(0, "fitnes/workout_1", false)
                getVelocity().set(Vector2(0f))
            }

            STATE_WORKOUT2 -> {
                playOnTrack(0, "fitnes/workout_2", false)
                getVelocity().set(Vector2(0f))
            }

            STATE_WORKOUT3 -> {
                playOnTrack(0, "fitnes/workout_3", false)
                getVelocity().set(Vector2(0f))
            }

            STATE_WORKOUT4 -> {
                playOnTrack(0, "fitnes/workout_4", false)
                getVelocity().set(Vector2(0f))
            }

            STATE_SLOPES -> {
                playOnTrack(0, "fitnes/slopes", false)
                getVelocity().set(Vector2(0f))
            }

            STATE_WHEEL -> {
                // The last flag is true only when WHEEL follows WHEEL, as happens when
                // addMixedStages queues more than one in a row.
                playOnTrack(0, "fitnes/wheel", false, oldState == STATE_WHEEL)
                getVelocity().set(Vector2(0f))
            }

            STATE_SITUP -> {
                playOnTrack(0, "fitnes/sit_up1", false)
                getVelocity().set(Vector2(0f))
            }

            STATE_MOON_WALK_RIGHT -> {
                // checkNotNull throws IllegalStateException if no entry is returned, because
                // onUpdate needs this entry to position the actor.
                trackMoonwalk = checkNotNull(
                    playOnTrack(0, "fitnes/moon_walk", false)
                )
                // The rotation animation is also played on track 0, and its listener, not track
                // completion, ends the moon walk.
                val track = playOnTrack(0, "rotation/rotation", false, true)
                if (track != null) {
                    val renderer = getLandscapeView().getRenderer()
                    track.setListener(
                        object : SpineAnimationStateListener(renderer) {
                            override fun onEvent(
                                animationState: SpineAnimationState,
                                eventType: Int,
                                trackEntry: SpineTrackEntry,
                                event: String,
                            ) {
                                // Only event type 3 ends the walk. It turns the actor to face 2
                                // before returning to THINKING, so the next animation starts with
                                // the new facing.
                                if (eventType == 3) {
                                    // The right walk ends facing 2, and the left walk that
                                    // addMixedStages queues right after it ends facing 1.
                                    this@FitnessActor.setFacing(2)
                                    this@FitnessActor.applyDirection()
                                    setState(THINKING)
                                }
                            }
                        }
                    )
                }
                getVelocity().set(Vector2(0f))
            }

            STATE_MOON_WALK_LEFT -> {
                // Same as the right walk but with the fourth playOnTrack flag set. The exit
                // listener sets facing 1.
                trackMoonwalk = checkNotNull(
                    playOnTrack(0, "fitnes/moon_walk", false, true)
                )
                val track = playOnTrack(0, "rotation/rotation", false, true)
                if (track != null) {
                    val renderer = getLandscapeView().getRenderer()
                    track.setListener(
                        object : SpineAnimationStateListener(renderer) {
                            override fun onEvent(
                                animationState: SpineAnimationState,
                                eventType: Int,
                                trackEntry: SpineTrackEntry,
                                event: String,
                            ) {
                                // Event type 3 is the only exit, as in the right walk; other
                                // events are ignored.
                                if (eventType == 3) {
                                    this@FitnessActor.setFacing(1)
                                    this@FitnessActor.applyDirection()
                                    setState(THINKING)
                                }
                            }
                        }
                    )
                }
            }

            STATE_LOTOS1_START -> {
                playOnTrack(0, "fitnes/lotos_position_start", false)
                getVelocity().set(Vector2(0f))
            }

            STATE_LOTOS1_IDLE -> playOnTrack(0, "fitnes/lotos_position_idle", false, true)
            STATE_LOTOS1_STOP -> playOnTrack(0, "fitnes/lotos_position_finish", false, true)
            STATE_LOTOS2_START -> {
                playOnTrack(0, "fitnes/lotos_face_start", false)
                getVelocity().set(Vector2(0f))
            }

            STATE_LOTOS2_IDLE -> playOnTrack(0, "fitnes/lotos_face_idle", false, true)
            STATE_LOTOS2_FLY -> playOnTrack(0, "fitnes/lotos_face_idle_levetation", false, true)
            STATE_LOTOS2_STOP -> playOnTrack(0, "fitnes/lotos_face_finish", false, true)
        }
    }

    /**
     * The base update runs first, and stage completion is checked afterwards in the same tick.
     */
    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        when (getStateCode()) {
            STATE_START_PRESS,
            STATE_STOP_PRESS,
            STATE_PRESS,
            STATE_BREATH,
            STATE_PLANK_START,
            STATE_PLANK_IDLE,
            STATE_PLANK_STOP,
            STATE_WORKOUT1,
            STATE_WORKOUT2,
            STATE_WORKOUT3,
            STATE_WORKOUT4,
            STATE_SLOPES,
            STATE_WHEEL,
            STATE_SITUP,
            STATE_LOTOS1_START,
            STATE_LOTOS1_IDLE,
            STATE_LOTOS1_STOP,
            STATE_LOTOS2_START,
            STATE_LOTOS2_IDLE,
            STATE_LOTOS2_FLY,
            STATE_LOTOS2_STOP -> {
                // Every listed stage ends when track 0 is gone or finished and then falls back to
                // THINKING. The moon walk states are absent from this list; they leave through the
                // rotation track listener instead.
                val track = getTracks()[0]
                if (track == null || track.isComplete()) {
                    setState(THINKING)
                }
            }

            STATE_MOON_WALK_LEFT -> {
                // Both moon walk directions use the same segment, from node 9's X to 70 units to
                // its right.
                val start = getRouteFinder().getNode(9).position
                val end = start.add(Vector2(70f, 0f))
                val startX = start.getX()
                val endX = end.getX()
                // trackMoonwalk is only read in the two moon walk states, and both assign it in
                // setState before any update, so the lateinit is set by then.
                val elapsed = trackMoonwalk.getTrackTime()
                val total = elapsed + trackMoonwalk.getTrackRemainingTime()
                // t is the clamped share of the moon walk track already played. For example,
                // elapsed 0.5 with 1.5 remaining gives total 2 and t 0.25.
                val t = kotlin.math.min(kotlin.math.max(elapsed / total, 0f), 1f)
                // The left walk runs from the far end back to node 9. With startX 100 and t 0.25,
                // X is 170 + (100 - 170) * 0.25 = 152.5.
                actor.setWorldX(endX + (startX - endX) * t)
            }

            STATE_MOON_WALK_RIGHT -> {
                val start = getRouteFinder().getNode(9).position
                val end = start.add(Vector2(70f, 0f))
                val startX = start.getX()
                val endX = end.getX()
                val elapsed = trackMoonwalk.getTrackTime()
                val total = elapsed + trackMoonwalk.getTrackRemainingTime()
                val t = kotlin.math.min(kotlin.math.max(elapsed / total, 0f), 1f)
                // The right walk runs from node 9 outward. With startX 100 and t 0.25, X is 100 +
                // 70 * 0.25 = 117.5.
                actor.setWorldX(startX + (endX - startX) * t)
            }
        }
    }

    /**
     * The three finishing animations press_finish, breath_after_workout and lotos_position_finish
     * map to rotation/rotation. Every other name is left to the base class.
     */
    override fun getHandCarryAnimation(walkAnim: String, ignored: Boolean): String? {
        return when (walkAnim) {
            "fitnes/press_finish",
            "fitnes/breath_after_workout",
            "fitnes/lotos_position_finish" -> "rotation/rotation"

            else -> super.getHandCarryAnimation(walkAnim, ignored)
        }
    }

    /**
     * Picks two distinct workouts out of four with Kotlin's default shuffle, not the clock-seeded
     * source, and always ends with BREATH.
     */
    private fun addWorkoutStages() {
        // two of the four workouts, in random order
        val range = (0..3).shuffled().take(2)
        for (step in range) {
            when (step) {
                0 -> getPendingCmds().add(Pair(STATE_WORKOUT1, 0))
                1 -> getPendingCmds().add(Pair(STATE_WORKOUT2, 0))
                2 -> getPendingCmds().add(Pair(STATE_WORKOUT3, 0))
                3 -> getPendingCmds().add(Pair(STATE_WORKOUT4, 0))
            }
        }
        getPendingCmds().add(Pair(STATE_BREATH, 0))
    }

    private fun addMixedStages() {
        val random = RandomSourceFactory.create(Clock.now())
        // take(6) of six shuffled values keeps every stage, so this queues all six stages in a
        // random order, followed by BREATH.
        val range = (0..5).shuffled().take(6)
        for (step in range) {
            when (step) {
                0 -> {
                    getPendingCmds().add(Pair(STATE_START_PRESS, 0))
                    // The loop over 0..pressCount-1 runs pressCount times. For example, pressCount
                    // 4 queues START_PRESS, four PRESS entries and STOP_PRESS.
                    val pressCount = random.nextInt(3, 7)
                    val pressRepeat = pressCount - 1
                    for (i in 0..pressRepeat) {
                        getPendingCmds().add(Pair(STATE_PRESS, 0))
                    }
                    getPendingCmds().add(Pair(STATE_STOP_PRESS, 0))
                }

                1 -> {
                    getPendingCmds().add(Pair(STATE_PLANK_START, 0))
                    // Same pattern as the press: plankCount PLANK_IDLE entries sit between
                    // PLANK_START and PLANK_STOP.
                    val plankCount = random.nextInt(2, 6)
                    val plankRepeat = plankCount - 1
                    for (i in 0..plankRepeat) {
                        getPendingCmds().add(Pair(STATE_PLANK_IDLE, 0))
                    }
                    getPendingCmds().add(Pair(STATE_PLANK_STOP, 0))
                }

                2 -> getPendingCmds().add(Pair(STATE_SLOPES, 0))
                3 -> {
                    // Wheel has no start or stop entries, only wheelCount WHEEL entries, each
                    // replayed through setState.
                    val wheelCount = random.nextInt(2, 3)
                    val wheelRepeat = wheelCount - 1
                    for (i in 0..wheelRepeat) {
                        getPendingCmds().add(Pair(STATE_WHEEL, 0))
                    }
                }

                4 -> getPendingCmds().add(Pair(STATE_SITUP, 0))
                5 -> {
                    // Right is queued before left, so the actor returns toward node 9 and ends
                    // facing 1.
                    getPendingCmds().add(Pair(STATE_MOON_WALK_RIGHT, 0))
                    getPendingCmds().add(Pair(STATE_MOON_WALK_LEFT, 0))
                }
            }
        }
        getPendingCmds().add(Pair(STATE_BREATH, 0))
    }

    /**
     * Queues both lotus poses in a random order. Unlike the other builders, it appends no BREATH
     * stage.
     */
    private fun addLotosStages() {
        val random = RandomSourceFactory.create(Clock.now())
        val range = (0..1).shuffled().take(2)
        for (step in range) {
            when (step) {
                0 -> {
                    getPendingCmds().add(Pair(STATE_LOTOS1_START, 0))
                    getPendingCmds().add(Pair(STATE_LOTOS1_IDLE, 0))
                    getPendingCmds().add(Pair(STATE_LOTOS1_STOP, 0))
                }

                1 -> {
                    getPendingCmds().add(Pair(STATE_LOTOS2_START, 0))
                    // idleCount sets how many LOTOS2_IDLE entries are queued. For example, 3
                    // queues three idles before the optional fly and the stop.
                    val idleCount = random.nextInt(3, 5)
                    val idleRepeat = idleCount - 1
                    for (i in 0..idleRepeat) {
                        getPendingCmds().add(Pair(STATE_LOTOS2_IDLE, 0))
                    }
                    // The fly stage is added only when nextBoolean is true and always comes after
                    // all the idles.
                    if (random.nextBoolean()) {
                        getPendingCmds().add(Pair(STATE_LOTOS2_FLY, 0))
                    }
                    getPendingCmds().add(Pair(STATE_LOTOS2_STOP, 0))
                }
            }
        }
    }

    /**
     * Names for the debug log in setState. Unknown codes fall through to the base names.
     */
    override fun getStateName(state: Int): String {
        return when (state) {
            STATE_START_PRESS -> "START_PRESS"
            STATE_STOP_PRESS -> "STOP_PRESS"
            STATE_PRESS -> "PRESS"
            STATE_BREATH -> "BREATH"
            STATE_PLANK_START -> "PLANK_START"
            STATE_PLANK_IDLE -> "PLANK_IDLE"
            STATE_PLANK_STOP -> "PLANK_STOP"
            STATE_WORKOUT1 -> "WORKOUT1"
            STATE_WORKOUT2 -> "WORKOUT2"
            STATE_WORKOUT3 -> "WORKOUT3"
            STATE_WORKOUT4 -> "WORKOUT4"
            STATE_SLOPES -> "SLOPES"
            STATE_WHEEL -> "WHEEL"
            STATE_SITUP -> "SITUP"
            STATE_MOON_WALK_RIGHT -> "moon_walk_right"
            STATE_MOON_WALK_LEFT -> "moon_walk_left"
            STATE_LOTOS1_START -> "LOTOS1_START"
            STATE_LOTOS1_IDLE -> "LOTOS1_IDLE"
            STATE_LOTOS1_STOP -> "LOTOS1_STOP"
            STATE_LOTOS2_START -> "LOTOS2_START"
            STATE_LOTOS2_IDLE -> "LOTOS2_IDLE"
            STATE_LOTOS2_FLY -> "LOTOS2_FLY"
            STATE_LOTOS2_STOP -> "LOTOS2_STOP"
            else -> super.getStateName(state)
        }
    }

    /**
     * Must be called before onStart to take effect, because onStart consumes the value and then
     * clears it.
     */
    fun setSelectedLevel(level: Int) {
        selectedLevel = level
    }
}
