/*
 * Runs a Spine character's walking, turning and door scenes. setState picks a walk, turn or door
 * clip for each state code. onUpdate moves the actor and fades it while the door states run.
 * getCurrentSpeed, getMixDuration and getTransitionAnimation tune how the base class advances and
 * blends those clips. Changes of facing run through listener chains: a turn clip plays, its type-3
 * event flips the direction, then a reversed clip or the walk loop follows. Each track-0 play also
 * sets track 1, and the "door" child's skeleton plays open clips scaled by getSpeedScale.
 */
package app.village.scene

import creature.SkelCreature
import geom.Vector2
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineAnimationStateListener
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import app.spine.script.ScriptSpineBase
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

// Spine character that walks along route waypoints and enters or leaves its home through the "door" child.
abstract class HomeDoorActor(
    private val skinProvider: DogActionPlanner?,
    skelCreature: SkelCreature,
) : ScriptSpineBase(skelCreature) {

    /**
     * Returned by getSpeedScale, so door tracks run at 1.3 and turn tracks at 1.3 times
     * rotationTimeScale.
     */
    private val timeScale = 1.3f
    /**
     * Returned by getAnimationSpeed for every "rotation/" clip and multiplied into the time scale
     * of turn tracks; at 1 it leaves the speed scale unchanged.
     */
    protected val rotationTimeScale = 1f
    /**
     * Returned by getBaseWalkSpeed, which getCurrentSpeed multiplies by walkSpeed while a
     * "rotation_walk" clip plays.
     */
    private val rotationSpeed = 2.2f
    private val runSpeed = 5f

    /**
     * Seconds of track time over which onUpdate pulls the actor onto waypoint 2 in state 1004;
     * playOpenAnimation sets it to 3 for the scene entry and 1 otherwise.
     */
    private var transitionEnd = 1f

    /**
     * When true, playOnTrack lays a looping hand_carry clip on track 1 for each mapped track-0
     * clip; when false, every track-0 play stops track 1.
     */
    protected var handCarry: Boolean = false
    /**
     * Read only by state 1005 to choose the exit clip. The renamed setter keeps the property's JVM
     * setter from clashing with setOutdoorAllowed.
     */
    @set:JvmName("outdoorAllowedValue") var outdoorAllowed: Boolean = false

    fun setOutdoorAllowed(value: Boolean) {
        outdoorAllowed = value
    }

    /**
     * Movement tuning for the base class, applied before the first state, and the actor starts in
     * walk mode.
     */
    init {
        setDampingFactor(50f)
        setStartSpeed(35f)
        setEndSpeed(20f)
        setWalkMode()
    }

    /**
     * Picks a clip from moveMode and the heading angle in degrees; run mode ignores the angle.
     * Below 20 gives the straight clip, below 60 the diagonal, else the face or back clip. For
     * example, mode "walk" at 45 gives "walk/diagonal_walk_45" when face is true and
     * "walk/diagonal_walk_from_45" when it is false.
     */
    private fun getWalkAnimation(angle: Float, face: Boolean): String {
        var s: String
        if (this.moveMode == "run") {
            s = moveMode + "/run"
        } else if (face) {
            var s2: String
            if (angle < 20f) {
                s2 = moveMode + "/" + moveMode
            } else if (angle < 60f) {
                s2 = moveMode + "/diagonal_walk_45"
            } else {
                s2 = moveMode + "/walk_face"
            }
            return s2
        } else {
            if (angle < 20f) {
                s = moveMode + "/" + moveMode
            } else if (angle < 60f) {
                s = moveMode + "/diagonal_walk_from_45"
            } else {
                s = moveMode + "/walk_back"
            }
        }
        return s
    }

    /**
     * Maps a track-0 clip to its track-1 overlay. It returns the empty string when handCarry is
     * off or the clip has no mapping, and playOnTrack reads that as "stop track 1". The straight
     * walk, its start clip and all three home-out clips share "separated_walk/hand_carry".
     */
    private fun getSeparatedWalkAnimation(cur: String): String {
        var name = ""
        if (handCarry) {
            if (cur == "walk/walk" || cur == "walk/walk_start" || cur == HomeDoorActor.Companion.homeOutAnimations.get(0) || cur == HomeDoorActor.Companion.homeOutAnimations.get(
                    1
                ) || cur == HomeDoorActor.Companion.homeOutAnimations.get(2)
            ) {
                name = "separated_walk/hand_carry"
            } else if (cur == "walk/diagonal_walk_45") {
                name = "separated_walk_45/hand_carry"
            } else if (cur == "walk/walk_face") {
                name = "separated_walk_90/hand_carry"
            } else if (cur == "walk/diagonal_walk_from_45") {
                name = "separated_walk_back45/hand_carry"
            } else if (cur == "walk/walk_back") {
                name = "separated_walk_back90/hand_carry"
            } else if (cur == "rotation/rotation") {
                name = "separated_rotation/hand_carry"
            } else if (cur == "rotation/rotation_45") {
                name = "separated_rotation_45/hand_carry"
            } else if (cur == "rotation/rotation_from_45") {
                name = "separated_rotation_from_45/hand_carry"
            } else if (cur == "rotation_walk/0_to_45") {
                name = "separated_rotation_0_to_45/hand_carry"
            } else if (cur == "rotation_walk/0_to_back45") {
                name = "separated_rotation_0_to_back45/hand_carry"
            } else if (cur == "rotation_walk/45_to_0") {
                name = "separated_rotation_45_to_0/hand_carry"
            } else if (cur == "rotation_walk/45_to_90") {
                name = "separated_rotation_45_to_90/hand_carry"
            } else if (cur == "rotation_walk/90_to_45") {
                name = "separated_rotation_90_to_45/hand_carry"
            } else if (cur == "rotation_walk/back45_to_back90") {
                name = "separated_rotation_back45_to_back90/hand_carry"
            } else if (cur == "rotation_walk/back45_to_0") {
                name = "separated_rotation_back45_to_0/hand_carry"
            } else if (cur == "rotation_walk/back90_to_back45") {
                name = "separated_rotation_back90_to_back45/hand_carry"
            }
        }
        return name
    }

    /**
     * Turns to direction 1, then starts the actor and the door together. Random below 0.333 picks
     * the scene entry, but only if the skeleton has it; every other case takes the direct clip, or
     * plain "home_in" when direct is missing.
     */
    private fun playOpenAnimation() {
        setFacing(1)
        applyDirection()
        var animation: String
        var duration: Float
        val result = Random.nextFloat()
        // Example: a draw of 0.2 with "home_in/scene" present takes this branch and a 3 s
        // transitionEnd; a draw of 0.2 without that clip falls to the 1 s branch.
        if (result < 0.333f && spine.getState().hasAnimation(HomeDoorActor.Companion.homeInAnimations.get(0))) {
            animation = HomeDoorActor.Companion.homeInAnimations.get(0)
            playOnTrack(0, animation, false, false)
            val st = doorSpineObject?.setAnimation(0, "open_home_in_scene", false, false)
            st?.setTimeScale(getSpeedScale())
            duration = 3f
        } else {
            if (spine.getState().hasAnimation(HomeDoorActor.Companion.homeInAnimations.get(1))) {
                animation = HomeDoorActor.Companion.homeInAnimations.get(1)
            } else {
                animation = HomeDoorActor.Companion.homeInAnimations.get(2)
            }
            playOnTrack(0, animation, false, false)
            val st = doorSpineObject?.setAnimation(0, "open_home_in", false, false)
            st?.setTimeScale(getSpeedScale())
            duration = 1f
        }
        transitionEnd = duration
    }

    /**
     * walk_start plays at 0.75 and turns at rotationTimeScale; every other clip gets the base
     * class's speed.
     */
    override fun getAnimationSpeed(animationIndex: Int, animationName: String): Float {
        if (animationName == "walk/walk_start") {
            return 0.75f
        }
        if (animationName.startsWith("rotation/")) {
            return rotationTimeScale
        }
        return super.getAnimationSpeed(animationIndex, animationName)
    }

    /**
     * Codes below 1000 go to the base class, except MOVE when the skeleton has
     * "rotation/rotation"; that case is handled here so a change of facing can play a turn
     * animation first.
     */
    override fun setState(code: Int, cmdArg: Int) {
        if (code < 1000 && (code != MOVE || !spine.getState().hasAnimation("rotation/rotation"))) {
            super.setState(code, cmdArg)
            return
        }
        // Code and argument are stored first, because onUpdate and the listeners below branch on
        // stateCode.
        setStateCode(code)
        setCmdArg(cmdArg)
        if (stateCode == MOVE) {
            // The target is route node cmdArg; the actor's world X/Z is compared with the node's
            // x/y.
            currentPos = Vector2(actor.worldX, actor.worldZ)
            val deltaWS = getDeltaWS(currentPos, routeFinder.getNode(cmdArg).position)
            val normalized = deltaWS.normalized()
            // face is true unless the heading points clearly toward negative y; the angle is
            // multiplied by 180/π so the 20 and 60 thresholds of getWalkAnimation apply.
            val face = normalized.y > -0.1f
            val angle = normalized.angle() * 57.29578f
            // Direction 2 when the target lies toward positive x, else 1, including a zero x
            // delta.
            val direction = if ((deltaWS.x > 0f)) 2 else 1
            if (facing != direction) {
                setFacing(direction)
                // With no turn clip for the current track-0 clip, the sprite flips at once and the
                // walk starts; a straight walk first plays "walk/walk_start".
                val handCarryAnimation = getHandCarryAnimation(trackNames.get(0), face)
                if (handCarryAnimation == null) {
                    applyDirection()
                    val a = getWalkAnimation(angle, face)
                    if (a == "walk/walk") {
                        playOnTrack(0, "walk/walk_start", false, true)
                    }
                    playOnTrack(0, a, true, true)
                    return
                }
                // The sprite keeps its old direction during the turn clip; applyDirection runs
                // only on the clip's type-3 event.
                playOnTrack(0, handCarryAnimation, false, false)
                tracks.get(0)?.setTimeScale(getSpeedScale() * rotationTimeScale)
                tracks.get(0)?.setListener(object :
                    SpineAnimationStateListener(landscapeView.getRenderer()) {
                    override fun onEvent(
                        stat: SpineAnimationState,
                        type: Int,
                        track: SpineTrackEntry,
                        name: String,
                    ) {
                        if (type == 3) {
                            this@HomeDoorActor.applyDirection()
                            val walkAnimation = this@HomeDoorActor.getWalkAnimation(angle, face)
                            // The new walk clip's own turn clip is played reversed with zero mix,
                            // so the actor turns back into the new heading before the walk loop
                            // starts on that clip's type-3 event.
                            val rotationAnimation = this@HomeDoorActor.getHandCarryAnimation(walkAnimation, face)
                            if (rotationAnimation == null) {
                                this@HomeDoorActor.playOnTrack(0, walkAnimation, true, true)
                                return
                            }
                            // trackNames and tracks are written directly instead of through
                            // playOnTrack, so track 1 is not re-synced for this reversed clip.
                            this@HomeDoorActor.trackNames.set(0, rotationAnimation)
                            this@HomeDoorActor.tracks
                                .set(
                                    0,
                                    this@HomeDoorActor.spine.getState().setAnimation(0, this@HomeDoorActor.trackNames.get(0), false)
                                )
                            this@HomeDoorActor.tracks.get(0)?.setTimeScale(this@HomeDoorActor.getSpeedScale() * this@HomeDoorActor.rotationTimeScale)
                            this@HomeDoorActor.tracks.get(0)?.setMixDuration(0f)
                            this@HomeDoorActor.tracks.get(0)?.setReverse(true)
                            this@HomeDoorActor.tracks.get(0)?.setListener(object : SpineAnimationStateListener(this@HomeDoorActor.landscapeView.getRenderer()) {
                                override fun onEvent(stat: SpineAnimationState, type: Int, entry: SpineTrackEntry, name: String) {
                                    if (type == 3) {
                                        this@HomeDoorActor.playOnTrack(0, walkAnimation, true, true)
                                    }
                                }
                            })
                        }
                    }
                })
                return
            }
            // Same facing: a rotation_walk bridge plays first when one exists, e.g. "walk/walk" to
            // "walk/diagonal_walk_45" goes through "rotation_walk/0_to_45".
            applyDirection()
            val baseWalkAnimation = getWalkAnimation(angle, face)
            val transitionAnim = getTransitionAnimation(trackNames.get(0), baseWalkAnimation)
            if (transitionAnim != null) {
                playOnTrack(0, transitionAnim, false, false)
                playOnTrack(0, baseWalkAnimation, true, true)
                return
            }
            playOnTrack(0, baseWalkAnimation, true, true)
            return
        }
        // HOME_IN. Facing 1 already opens at once. Otherwise the turn clip for the current clip
        // plays and the door opens on its type-3 event. With no turn clip, playOpenAnimation sets
        // the facing directly.
        if (stateCode == 1004) {
            if ((facing == 1)) {
                playOpenAnimation()
                return
            }
            val n = getHandCarryAnimation(this.trackNames.get(0), true)
            if (n == null) {
                playOpenAnimation()
                return
            }
            playOnTrack(0, n, false)
                ?.setListener(object :
                    SpineAnimationStateListener(landscapeView.getRenderer()) {
                    override fun onEvent(
                        spineAnimationState: SpineAnimationState,
                        type: Int,
                        st: SpineTrackEntry,
                        name: String,
                    ) {
                        if (type == 3) {
                            this@HomeDoorActor.playOpenAnimation()
                        }
                    }
                })
            return
        }
        if (stateCode == 1000) {
            // Slot 0 of trackNames is cleared before the skeleton swap, so no clip name from the
            // old skeleton stays stored there.
            this.trackNames.set(0, "")
            spine.setSkeleton("fisherman.skel")
            playOnTrack(0, "walk/walk")
            super.setState(THINKING, 0)
            return
        }
        if (stateCode == 1001) {
            this.trackNames.set(0, "")
            spine.setSkeleton("grandpa.skel")
            playOnTrack(0, "walk/walk")
            super.setState(THINKING, 0)
            return
        }
        if (stateCode == 1002) {
            val skeleton = spine.getSkeleton()
            // The season from skinProvider names the skin; a null provider or a null season both
            // give "normal". The pose is reset after the skin change.
            var str = skinProvider?.getSeason()
            if (str == null) {
                str = "normal"
            }
            skeleton.setSkin(str)
            spine.getSkeleton().setToSetupPose()
            super.setState(THINKING, 0)
            return
        }
        if (stateCode == 1003) {
            // One of three skins chosen uniformly at random, then the pose is reset.
            val availableSkins = listOf(
                "naked_flowers",
                "naked_gray",
                "naked_strip"
            )
            spine.getSkeleton().setSkin(availableSkins.random(Random))
            spine.getSkeleton().setToSetupPose()
            super.setState(THINKING, 0)
            return
        }
        // HOME_OUT puts the actor at waypoint 2's x with fixed z, fully transparent, so onUpdate
        // can fade it in as the door opens.
        if (stateCode == 1005) {
            setFacing(2)
            applyDirection()
            val target = routeFinder.getNode(2).position
            actor.worldX = target.x
            actor.worldY = 0f
            actor.worldZ = 457f
            spine.setAlpha(0f)
            val skyItem =
                landscapeView.getLandscape().getContext().getWeather().sky
            val skyPrecipitation = skyItem.precipitation
            val isRainingSoft =
                this.outdoorAllowed && skyPrecipitation.isPrecipitation() && !skyPrecipitation.isSnow()
            // Happy when outdoorAllowed and it snows or the sky is not overcast. Sad when
            // outdoorAllowed and it rains on an overcast sky. Plain otherwise. Example:
            // outdoorAllowed, overcast and rain gives sad; outdoorAllowed false always gives
            // plain.
            val animation =
                if (this.outdoorAllowed && (skyPrecipitation.isSnow() || !skyItem.isOvercast())) {
                    HomeDoorActor.Companion.homeOutAnimations.get(0)
                } else if (isRainingSoft) {
                    HomeDoorActor.Companion.homeOutAnimations.get(1)
                } else {
                    HomeDoorActor.Companion.homeOutAnimations.get(2)
                }
            var anima = animation
            // A skeleton without the chosen clip uses "home_out", and that name pairs with the
            // plain door clip below.
            if (spine.getState().hasAnimation(animation)) {
                anima = animation
            } else {
                anima = "home_out"
            }
            var doorAnimation =
                if (anima == HomeDoorActor.Companion.homeOutAnimations.get(0)) {
                    "open_home_out_happy"
                } else if (anima == HomeDoorActor.Companion.homeOutAnimations.get(1)) {
                    "open_home_out_sad"
                } else {
                    "open_home_out"
                }

            val doorSpine = doorSpineObject
            // A door without the matching variant plays "open_home_out". With no door,
            // doorSpineObject is null and the door call is skipped.
            if (doorSpine != null && !doorSpine.getState().hasAnimation(doorAnimation)) {
                doorAnimation = "open_home_out"
            }
            this.playOnTrack(0, anima, false, false)
            val st = doorSpineObject?.setAnimation(0, doorAnimation, false, false)
            st?.setTimeScale(getSpeedScale())
            return
        }
        // Codes of 1000 or more that no branch handles end here with no change of animation.
        if (stateCode != 1006) {
            return
        }
        // cmdArg 1 gives direction 2 and any other value gives 1. Already facing that way goes
        // straight to THINKING.
        val direction = if ((cmdArg != 1)) 1 else 2
        if (facing != direction) {
            setFacing(direction)
            // The turn clip plays, the sprite flips on its type-3 event, then the clip named in
            // slot 0 replays reversed with zero mix, and its own type-3 event returns to THINKING.
            val handCarryAnimation = getHandCarryAnimation(this.trackNames.get(0), true)
            if (handCarryAnimation == null) {
                super.setState(THINKING, 0)
                return
            }
            playOnTrack(0, handCarryAnimation, false)
                ?.setListener(object :
                    SpineAnimationStateListener(landscapeView.getRenderer()) {
                    override fun onEvent(
                        spineAnimationState: SpineAnimationState,
                        type: Int,
                        st: SpineTrackEntry,
                        name: String,
                    ) {
                        if (type == 3) {
                            this@HomeDoorActor.applyDirection()
                            val st2 = this@HomeDoorActor.playOnTrack(0, this@HomeDoorActor.trackNames.get(0), false)
                            st2?.setMixDuration(0f)
                            st2?.setReverse(true)
                            st2?.setListener(object : SpineAnimationStateListener(this@HomeDoorActor.landscapeView.getRenderer()) {
                                override fun onEvent(stat: SpineAnimationState, type: Int, entry: SpineTrackEntry, name: String) {
                                    if (type == 3) {
                                        // The switch to THINKING is posted to the renderer rather
                                        // than called inside the listener, so the track is not
                                        // replaced while its own event is being dispatched.
                                        this@HomeDoorActor.landscapeView.getRenderer()
                                            .post {
                                                this@HomeDoorActor.setState(THINKING, 0)
                                            }
                                    }
                                }
                            })
                        }
                    }
                })
            return
        }
        super.setState(THINKING, 0)
    }

    /**
     * Movement speed comes from the clip on track 0, with 1 when the track is empty. rotation_walk
     * clips move at base walk speed times walkSpeed, and a full turn in place stands still. The
     * 45-degree turns follow abs(progress - 0.5) * 2: progress 0 gives 1, 0.25 gives 0.5, and 0.5
     * gives 0, so the actor stops mid-turn.
     */
    override fun getCurrentSpeed(): Float {
            val entry = spine.getState().getCurrent(0) ?: return 1f
            val progress = entry.getTrackTime() / entry.getTrackDuration()
            val animationNameAudio = entry.getAnimationName() ?: return super.getCurrentSpeed()
            if (animationNameAudio.startsWith("rotation_walk")) {
                return getBaseWalkSpeed() * walkSpeed
            }
            when (animationNameAudio) {
                "rotation/rotation" -> return 0f
                "rotation/rotation_from_45", "rotation/rotation_45" -> return abs(progress - 0.5f) * 2f
                else -> return super.getCurrentSpeed()
            }
        }

    /**
     * The check order matters: a next clip of walk_face or walk_back cuts in with 0 even after
     * "rotation/rotation", which would otherwise mix over 0.3. Only straight walk into the 0_to_45
     * or 0_to_back45 bridge gets 0.5.
     */
    override fun getMixDuration(cur: String, next: String): Float {
        if (next == "walk/walk_back" || next == "walk/walk_face") {
            return 0f
        }
        if (cur == "rotation/rotation") {
            return 0.3f
        }
        return if (next.startsWith("home_in/")) {
            0.3f
        } else if (next.endsWith("/hand_carry")) {
            0.3f
        } else if (next.startsWith("home_out/")) {
            0f
        } else if (cur == "walk/walk" && (next == "rotation_walk/0_to_45" || next == "rotation_walk/0_to_back45")) {
            0.5f
        } else {
            0.3f
        }
    }

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        // HOME_IN: an empty track or a finished clip returns to THINKING.
        if (stateCode == 1004) {
            val entry = tracks.get(0)
            if (entry == null) {
                setState(THINKING)
                // While entering, the actor is pulled toward waypoint 2 by the track time as a
                // fraction of transitionEnd; at p=0.5 it closes half the remaining gap each frame,
                // and velocity is scaled by (1 - p) so it dies out as the door closes.
                return
            }
            if (entry.getTrackTime() <= transitionEnd) {
                val v = routeFinder.getNode(2).position
                // p rises from 0 to 1 over transitionEnd; at p = 1 the actor lands on the node and
                // velocity drops to zero. Once past transitionEnd, z stays at the fixed value.
                val p = entry.getTrackTime() / transitionEnd

                actor.worldX = actor.worldX + (v.x - actor.worldX) * p
                // The waypoint's y component is used as world Z.
                actor.worldZ = actor.worldZ + (v.y - actor.worldZ) * p

                velocity = velocity.mul(1f - p)
            } else {
                actor.worldZ = 457f
            }
            if (entry.isComplete()) {
                setState(THINKING)
                return
            }
            return
        }
        if (stateCode == 1005) {
            val entry = tracks.get(0)
            if (entry == null) {
                setState(THINKING)
                return
            }
            // Alpha ramps from 0 at 0.2 s to 1 at 0.7 s of track time; at 0.45 s it is 0.5, and
            // values outside that window are clamped.
            spine.setAlpha(max(0f, min((entry.getTrackTime() - 0.2f) / 0.5f, 1f)))
            // After one second the actor moves from z 457 to 455.
            if (entry.getTrackTime() > 1f) {
                actor.worldZ = 455f
            }
            val trackDuration = entry.getTrackDuration()
            // The state ends 0.6 s before the clip's end; a 2.0 s clip returns to THINKING at 1.4
            // s.
            if (entry.isComplete() || entry.getTrackTime() > trackDuration - 0.6f) {
                setState(THINKING)
                return
            }
            return
        }
        // State 1000 only swaps the skeleton, so the next update returns to THINKING.
        if (stateCode == 1000) {
            setState(THINKING)
        }
    }

    /**
     * Bridge clips between walk headings. After leaving water or a home-out clip, the straight
     * walk starts with walk_start. Any other pair returns null, and setState then plays the walk
     * directly. Example: diagonal_walk_45 to walk_face gives "rotation_walk/45_to_90".
     */
    override fun getTransitionAnimation(cur: String, next: String): String? {
        if (cur == "swimming/get_out_of_water") {
            if (next == "walk/walk") {
                return "walk/walk_start"
            }
            return null
        }
        if (cur == HomeDoorActor.Companion.homeOutAnimations.get(0) || cur == HomeDoorActor.Companion.homeOutAnimations.get(
                1
            ) || cur == HomeDoorActor.Companion.homeOutAnimations.get(2)
        ) {
            if (next == "walk/walk") {
                return "walk/walk_start"
            }
            return null
        }
        if (cur != "walk/walk") {
            if (cur == "walk/diagonal_walk_45") {
                if (next == "walk/walk") {
                    return "rotation_walk/45_to_0"
                }
                if (next == "walk/walk_face") {
                    return "rotation_walk/45_to_90"
                }
                return null
            }
            if (cur == "walk/walk_face") {
                if (next == "walk/diagonal_walk_45") {
                    return "rotation_walk/90_to_45"
                }
                return null
            }
            if (cur == "walk/diagonal_walk_from_45") {
                if (next == "walk/walk") {
                    return "rotation_walk/back45_to_0"
                }
                if (next == "walk/walk_back") {
                    return "rotation_walk/back45_to_back90"
                }
                return null
            }
            if (cur == "walk/walk_back" && next == "walk/diagonal_walk_from_45") {
                return "rotation_walk/back90_to_back45"
            }
            return null
        }
        if (next == "walk/diagonal_walk_45") {
            return "rotation_walk/0_to_45"
        }
        if (next == "walk/diagonal_walk_from_45") {
            return "rotation_walk/0_to_back45"
        }
        return null
    }

    /**
     * Returns the turn-in-place clip for the current clip, or null when the sprite may flip
     * without one. Diagonals map to the 45-degree turns. The straight walk maps to a full turn
     * only when face is true. Home-out clips and the mushroom scene always map to the full turn.
     * Subclasses may override this mapping.
     */
    protected open fun getHandCarryAnimation(walkAnim: String, face: Boolean): String? {
        if (walkAnim == "walk/diagonal_walk_45") {
            return "rotation/rotation_45"
        } else if (walkAnim == "walk/diagonal_walk_from_45") {
            return "rotation/rotation_from_45"
        } else if (walkAnim == "walk/walk" && face) {
            return "rotation/rotation"
        } else {
            val isHomeOutAnimation = walkAnim == HomeDoorActor.Companion.homeOutAnimations.get(0) || walkAnim == HomeDoorActor.Companion.homeOutAnimations.get(
                1
            ) || walkAnim == HomeDoorActor.Companion.homeOutAnimations.get(2)
            if (isHomeOutAnimation) {
                return "rotation/rotation"
            }
            return if (walkAnim == "mini_scene/pluck_the_mushroom") "rotation/rotation" else null
        }
    }

    override fun playOnTrack(
        trackIndex: Int,
        animation: String,
        loop: Boolean,
        ignoreIfPlaying: Boolean,
    ): SpineTrackEntry? {
        // After the base plays the clip, each track-0 play syncs track 1: either the looping
        // overlay, or track 1 stops with a 0.2 fade. The inner call uses index 1, so it does not
        // recurse further.
        val st = super.playOnTrack(trackIndex, animation, loop, ignoreIfPlaying)
        if (trackIndex == 0) {
            val separatedAnimation = getSeparatedWalkAnimation(animation)
            if (separatedAnimation != "") {
                playOnTrack(1, separatedAnimation, true, false)
            } else {
                stopAnimation(1, 0.2f)
            }
        }
        return st
    }

    override fun getRunSpeed(): Float {
        return runSpeed
    }

    override fun getStateName(stateCode: Int): String {
        // Names only 1000 to 1005; 1006 and lower codes take the base class's names.
        val n = when (stateCode) {
            1000 -> "SKEL"
            1001 -> "SKEL_MAN"
            1002 -> "SKIN_DEFAULT"
            1003 -> "SKIN_NAKED"
            1004 -> "HOME_IN"
            1005 -> "HOME_OUT"
            else -> super.getStateName(stateCode)
        }
        return n
    }

    override fun getSpeedScale(): Float {
        return timeScale
    }

    /**
     * The door is the "door" child of container; null when it is missing or not a SkelCreature,
     * and every door call is then skipped.
     */
    private val doorActor: SkelCreature?
        get() {
            val door = this.container.getChildByNameOrNull("door")
            return if (door is SkelCreature) door else null
        }

    /**
     * Looked up again on every access through doorActor. The renamed getter keeps it from clashing
     * with getDoorSpineObject below.
     */
    @get:JvmName("doorSpineObjectValue") protected val doorSpineObject: SpineObject?
        get() {
            return this.doorActor?.getBody()?.spine
        }

    override fun getBaseWalkSpeed(): Float {
        return rotationSpeed
    }

    // The names under which the scenes reach these members.
    private val walkSpeed: Float
        @JvmName("walkSpeedValue") get() = getWalkSpeed()

    protected val speedScale: Float
        @JvmName("speedScaleValue") get() = getSpeedScale()

    protected fun getDoorSpineObject(): SpineObject? = doorSpineObject

    companion object {
        /**
         * Index order is relied on: 0 is happy, 1 is sad, 2 is plain. State 1005 picks by weather,
         * and the door-clip pairing compares against these same indexes.
         */
        private val homeOutAnimations =
            arrayOf(
                "home_out/homeout_happy",
                "home_out/homeout_sad",
                "home_out/home_out"
            )
        /**
         * Index 0 is the 3 s scene entry, 1 the direct entry, and 2 the fallback when direct is
         * missing.
         */
        private val homeInAnimations = arrayOf("home_in/scene", "home_in/direct", "home_in")
    }
}
