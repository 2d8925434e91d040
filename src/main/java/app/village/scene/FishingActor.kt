/*
 * Scripts a fishing trip for the creature: onStart queues a walk to the fishing spot, a weighted
 * random number of fishing rounds and a walk back, then super.onStart() runs the queue. Codes
 * below 2000 go to HomeDoorActor unchanged. For codes from 2000 up, setState starts a non-looping
 * animation on track 0. onUpdate then returns to THINKING once that track completes or is null, so
 * the next queued command can run. setFishAlpha shows or hides the fish slot.
 */
package app.village.scene

import app.spine.script.ScriptLandscape
import chance.SeededRandom
import chance.WeightedChoice
import creature.SkelCreature
import random.RandomSource
import geom.Vector2
import util.Log
import core.TimeConstants

class FishingActor(behaviour: DogActionPlanner?, obj: SkelCreature) : HomeDoorActor(behaviour, obj) {

    /**
     * Its only use is as the argument of the first queued DELAY in onStart, so it has to be set
     * before onStart runs.
     */
    private var fishType: Int = 0
    private var fishAlpha = 1f

    init {
        setDirectionMode(DIR_FORCE_RIGHT)
        setDampingFactor(1f)
    }

    fun setFishType(value: Int) {
        fishType = value
    }

    override fun setState(code: Int, arg: Int) {
        if (TimeConstants.debug && isDebugEnabled) Log.debug("===" + actor.name + ".setState(" + getStateName(code) + ", " + arg + ")")
        // Codes from 2000 up are the fishing commands in the companion object; a code from 2000 up
        // that has no branch below does nothing.
        if (code < 2000) {
            super.setState(code, arg)
            return
        }
        when (code) {
            CMD_ID_SKEL_FISHERMAN -> {
                setStateCode(code)
                // Clears the remembered track name so playOnTrack on the new skeleton is not skipped
                // as already playing.
                trackNames[0] = ""
                spine.setSkeleton("fisherman.skel")
                playOnTrack(0, "walk_normal")
                // Leaves this state at once, so the skeleton swap takes no update time and the
                // next queued command follows.
                setState(THINKING)
            }
            CMD_ID_START_FISHING -> {
                setFacing(1)
                playOnTrack(0, "fishing_start", false, false)
                setStateCode(code)
            }
            CMD_ID_STOP_FISHING -> {
                // Facing 2 lasts only while fishing_finish plays; onUpdate switches back to facing
                // 1 when that track completes.
                setFacing(2)
                playOnTrack(0, "fishing_finish", false, false)
                setFishAlpha(0f)
                setStateCode(code)
            }
            CMD_ID_FISHING_IDLE -> {
                playOnTrack(0, "fishing_idle", false, false)
                setFishAlpha(0f)
                setStateCode(code)
            }
            CMD_ID_FISHING_IDLE_SLEEP -> {
                playOnTrack(0, "fishing_sleep_start", false, false)
                playOnTrack(0, "fishing_sleep_idle", false, true)
                playOnTrack(0, "fishing_sleep_end", false, true)
                setFishAlpha(0f)
                setStateCode(code)
            }
            CMD_ID_FISHING_SUCCESS -> {
                playOnTrack(0, "fishing_success", false, false)
                // With an end-exclusive range this gives 1 to 3, so the slot shows fish_1, fish_2
                // or fish_3; only this outcome sets the fish alpha to 1.
                val variant = RandomSource.nextInt(1, 4)
                val attName = "fish_$variant"
                spine.setAttachment("fish", attName)
                setFishAlpha(1f)
                setStateCode(code)
            }
            CMD_ID_FISHING_FAIL -> {
                playOnTrack(0, "fishing_fail", false, false)
                setFishAlpha(0f)
                setStateCode(code)
            }
        }
    }

    override fun onStart() {
        // Starts hidden with alpha 0 at route node 2, offset 2 along z from the node's y.
        val gate = routeFinder.getNode(2).getPosition()
        actor.worldX = gate.x
        actor.worldZ = gate.y + 2f
        spine.alpha = 0f
        spine.update(0f)
        pendingCmds.add(DELAY to fishType)
        pendingCmds.add(CMD_ID_SKEL_FISHERMAN to 0)
        pendingCmds.add(1002 to 0)
        pendingCmds.add(1005 to 0)
        pendingCmds.add(MOVE to 3)
        pendingCmds.add(MOVE to 18)
        pendingCmds.add(CMD_ID_START_FISHING to 0)
        // A new generator with seed 2 is made on every start, and it chooses only the kind of each
        // round.
        val rnd = SeededRandom(2)
        // weighted number of random fishing rounds (idle, sleep, success or fail)
        val item = WeightedChoice(arrayOf(
            1f to 1,
            1f to 2,
            2f to 3,
            3f to 4,
            3f to 5
        )).select()
        // Adding rnd.nextInt(4) to CMD_ID_FISHING_IDLE (2003) reaches 2003 to 2006 if it returns 0
        // to 3; for example, 2 gives 2005, a success. The weights sum to 10, so under proportional
        // selection 4 rounds come up 3 times in 10, and so do 5.
        for (i in 0 until item) pendingCmds.add(CMD_ID_FISHING_IDLE + rnd.nextInt(4) to 0)
        pendingCmds.add(CMD_ID_STOP_FISHING to 0)
        // The walk back targets node 2, the same node the start position is read from.
        pendingCmds.add(MOVE to 2)
        pendingCmds.add(1004 to 0)
        pendingCmds.add(END to 0)
        super.onStart()
    }

    override fun getMixDuration(cur: String, newAnimation: String): Float {
        // Blends 0.9 s into the cast from any animation and 0.9 s from the finish back to walking;
        // other pairs use HomeDoorActor's durations.
        if (newAnimation == "fishing_start") return 0.9f
        if (cur == "fishing_finish" && newAnimation == "walk_normal") return 0.9f
        return super.getMixDuration(cur, newAnimation)
    }

    override fun onUpdate(deltaMs: Long) {
        // Fishing states skip HomeDoorActor's update entirely, so only the branches below advance
        // the actor in them.
        if (stateCode < 2000) {
            super.onUpdate(deltaMs)
            return
        }
        val deltaSec = deltaMs * 0.001f
        when (stateCode) {
            CMD_ID_START_FISHING -> {
                applyForce(Vector2(0f), 4f, deltaSec)
                val track = tracks[0]
                if (track == null || track.isComplete) setState(THINKING)
            }
            CMD_ID_STOP_FISHING -> {
                val track = tracks[0]
                if (track == null || track.isComplete) {
                    setFacing(1)
                    setState(THINKING)
                }
            }
            CMD_ID_FISHING_IDLE -> {
                val track = tracks[0]
                if (track == null || track.isComplete) {
                    setState(THINKING)
                }
            }
            CMD_ID_FISHING_IDLE_SLEEP -> {
                val track = tracks[0]
                if (track == null || track.isComplete) {
                    setState(THINKING)
                }
            }
            CMD_ID_FISHING_SUCCESS -> {
                val track = tracks[0]
                if (track == null || track.isComplete) {
                    setState(THINKING)
                }
            }
            CMD_ID_FISHING_FAIL -> {
                val track = tracks[0]
                if (track == null || track.isComplete) {
                    setState(THINKING)
                }
            }
        }
    }

    private fun setFishAlpha(alpha: Float) {
        fishAlpha = alpha
        // Only the fourth of the eight values follows fishAlpha; the other seven are the same
        // constants on every call.
        spine.setSlotColorTransform("fish", floatArrayOf(1f, 1f, 1f, fishAlpha, 0f, 0f, 0f, 0f))
    }

    override fun onInit() {
        super.onInit()

        // Only a ScriptLandscape has a spine scene to reset; for any other landscape the method
        // ends after super.onInit().
        val landscape = this.landscapeView.landscape as? ScriptLandscape ?: return
        val scene = landscape.getSpineScene()
        scene.reset()

    }

    override fun getStateName(code: Int): String {
        return when (code) {
            CMD_ID_SKEL_FISHERMAN -> "SKEL_FISHERMAN"
            CMD_ID_START_FISHING -> "START_FISHING"
            CMD_ID_STOP_FISHING -> "STOP_FISHING"
            CMD_ID_FISHING_IDLE -> "FISHING_IDLE"
            CMD_ID_FISHING_IDLE_SLEEP -> "FISHING_IDLE_SLEEP"
            CMD_ID_FISHING_SUCCESS -> "FISHING_SUCCESS"
            CMD_ID_FISHING_FAIL -> "FISHING_FAIL"
            else -> super.getStateName(code)
        }
    }

    /**
     * Empty override, so HomeDoorActor's route planning does not run for this actor.
     */
    override fun planRoute() {
    }

    companion object {
        const val CMD_ID_SKEL_FISHERMAN = 2000
        const val CMD_ID_START_FISHING = 2001
        const val CMD_ID_STOP_FISHING = 2002
        const val CMD_ID_FISHING_IDLE = 2003
        const val CMD_ID_FISHING_IDLE_SLEEP = 2004
        const val CMD_ID_FISHING_SUCCESS = 2005
        const val CMD_ID_FISHING_FAIL = 2006
    }
}
