/*
 * Runs a fetch game in which the character throws a stick for the village dog a few times and then
 * walks off. onStart checks for the dog and its StickDogActor script, queues the walk out and
 * hooks the owner's complete signal. Each planRoute call then queues a wait (2000) and throw
 * (2001) pair until remainingThrows runs out. setState starts the throw animation, whose stick
 * event sets stickThrown; onUpdate pulls the dog in during 2000 and flies the stick during 2001.
 */
package app.village.scene

import core.TimeConstants
import creature.SkelCreature
import dog.DogActorScript
import dog.StickDogActor
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.random.Random
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineAnimationStateListener
import rs.lib.mp.spine.SpineTrackEntry
import app.spine.script.VillageLandscape2
import util.Clock
import util.Log

class ThrowStickScene(
    planner: DogActionPlanner,
    obj: SkelCreature,
    private val awaitsCue: Boolean = false,
) : HomeDoorActor(planner, obj) {
    private var pendingState = 0
    private var throwTimer = 0f
    private var remainingThrows = 0
    private var stickThrown = false
    private var dogPulled = false

    init {
        setDirectionMode(DIR_DIRECTION_TO_RAW)
    }

    private fun findDog(): SkelCreature? = container.getChildByNameOrNull("dog") as? SkelCreature

    private fun findStick(): SkelCreature? = container.getChildByNameOrNull("stick") as? SkelCreature

    /**
     * Uses the dog's script when it is a StickDogActor, otherwise the owner script of a
     * DogActorScript; null if neither fits or there is no dog.
     */
    private fun findOwnerScript(): StickDogActor? {
        val dog = findDog()
        val stickScript = dog?.script as? StickDogActor
        return stickScript ?: (dog?.script as? DogActorScript)?.getOwnerScript() as? StickDogActor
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
        // Clearing dogPulled lets onUpdate start the held sequence once per wait round.
        if (code == 2000) {
            dogPulled = false
            return
        }
        if (code != 2001) {
            return
        }
        val ownerScript = findOwnerScript()
        if (ownerScript == null || !ownerScript.isThrowPending) {
            return
        }
        stickThrown = false
        findStick()?.isVisible = false
        val entry = playOnTrack(0, "mini_scene/throw_stick", false, true)
        if (entry != null) {
            entry.setListener(object : SpineAnimationStateListener(landscapeView.renderer) {
                override fun onEvent(
                    state: SpineAnimationState,
                    type: Int,
                    entry: SpineTrackEntry,
                    name: String,
                ) {
                    // Only the event of type 5 named stick releases the stick, and onUpdate keeps
                    // the stick still until then.
                    if (type == 5 && name == "stick") {
                        stickThrown = true
                    }
                }
            })
        }

    }

    override fun doInit() {
        super.doInit()
        findOwnerScript()?.cancelThrow()
    }

    override fun onStart() {
        val ownerScript = findOwnerScript()
        val dog = findDog()
        if (ownerScript == null || dog == null) {
            Log.warning("Failed to find dog")
            finish()
            return
        }
        // Without awaitsCue the scene ends at once if the owner variant is 4, the dog's Z is above
        // 350 or its alpha is below 0.9.
        if (!awaitsCue && (ownerScript.variant == 4 || dog.worldZ > 350f || dog.content.alpha < 0.9f)) {
            finish()
            return
        }
        val rand = Random(Clock.now())
        val nodePosition = routeFinder.getNode(2).position
        actor.worldX = nodePosition.x
        actor.worldZ = nodePosition.y + 2f
        spine.setAlpha(0f)
        // nextInt(3, 5) yields 3 or 4.
        remainingThrows = rand.nextInt(3, 5)
        pendingCmds.add(Pair(DELAY, pendingState))
        pendingCmds.add(Pair(1001, 0))
        pendingCmds.add(Pair(1002, 0))
        pendingCmds.add(Pair(1005, 0))
        addRouteToNode(1)
        pendingCmds.add(Pair(1006, 0))
        ownerScript.startThrowSequence(5)
        val completeSignal = ownerScript.getCompleteSignal()
        // Clearing first leaves only this scene's handler, which hides the stick and queues the
        // next pending throw.
        completeSignal.clear()
        completeSignal.add {
            stickThrown = false
            findStick()?.isVisible = false
            ownerScript.queuePendingThrow(5, 1)
        }
        super.onStart()
        // Reset after super.onStart, which has already read the value queued with DELAY.
        pendingState = 0
    }

    override fun planRoute() {
        // The count is checked before it is decremented
        val count = remainingThrows--
        if (count == 0) {
            pendingCmds.add(Pair(MOVE, 2))
            pendingCmds.add(Pair(1004, 0))
            pendingCmds.add(Pair(END, 0))
            findOwnerScript()?.cancelThrow()
        } else {
            pendingCmds.add(Pair(2000, 0))
            pendingCmds.add(Pair(2001, 0))
        }
    }

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        val dt2 = dt * 0.001f
        if (stateCode == 2000) {
            val ownerScript = findOwnerScript()
            val dog = findDog()
            if (ownerScript == null ||
                dog == null ||
                !ownerScript.isThrowPending
            ) {
                setState(THINKING)
                return
            }
            // When the owner script is ready to play, it starts a random sequence and this scene
            // returns to THINKING.
            if (ownerScript.isPreparedForPlay) {
                ownerScript.startRandomSequence()
                setState(THINKING)
                return
            }
            val distance = abs(dog.worldX - actor.worldX)
            if (!dogPulled && distance <= 70f) {
                ownerScript.startHeldSequence(5, 1)
                dogPulled = true
            }
            // alpha is distance/100 clamped to [0, 1], so the dog keeps its Z at 100 units or more
            // and reaches targetZ at 0. Example: distance 50, dog Z 200 and target 210 give 205.
            val alpha = min(max(distance / 100f, 0f), 1f)
            // In owner state 1000 the target moves from 3 below to 3 above the actor's Z as
            // trackProgress goes from 0 to 1; otherwise it sits 3 units off, by the dog's
            // direction sign.
            val targetZ = if (ownerScript.stateCode == 1000) {
                actor.worldZ + (ownerScript.trackProgress * 6f - 3f)
            } else {
                actor.worldZ - dog.directionSign * 3f
            }
            dog.worldZ = targetZ + (dog.worldZ - targetZ) * alpha
            return
        }
        if (stateCode != 2001) return
        val ownerScript = findOwnerScript()
        val dog = findDog()
        val stick = findStick()
        if (ownerScript == null ||
            dog == null ||
            stick == null ||
            !ownerScript.isThrowPending
        ) {
            setState(THINKING)
            return
        }
        if (!stickThrown) {
            // Before the stick event, the scene waits while the owner is prepared for play and
            // otherwise returns to THINKING.
            if (ownerScript.isPreparedForPlay == false) {
                setState(THINKING)
            }
            return
        }
        if (!stick.isVisible) {
            stick.isVisible = true
            throwTimer = 0f
        }
        // Flight lasts 0.6 timer units, and arc is 0 at both ends and 1 midway. Example:
        // throwTimer 0.3 gives progress 0.5, Y -80, X halfway from actor X - 70 to dog X + 32,
        // rotation -225 degrees (turned into radians) and scale 0.4.
        val progress = min(max(throwTimer / 0.6f, 0f), 1f)
        val arc = 1f - (2f * progress - 1f).pow(2f)
        val startX = actor.worldX - 70f
        stick.worldX = startX + ((dog.worldX + 32f) - startX) * progress
        stick.worldY = -60f - 20f * arc
        stick.worldZ = actor.worldZ
        stick.rotation = (-45f - 360f * progress) * 0.017453292f
        stick.scale = 0.5f + (0.3f - 0.5f) * progress
        // The timer advances after placement, so the first frame draws the stick at progress 0.
        throwTimer += dt2
    }

    override fun onInit() {
        super.onInit()
        val village = (landscapeView.landscape as? VillageLandscape2)?.getSpineScene() ?: return
        village.reset()
    }

    companion object
}
