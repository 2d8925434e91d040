/*
 * Drives an animated creature that walks between route nodes and layers small idle motions on top
 * of its main clip. Track 0 carries the main walk, turn or idle clip. Whenever playOnTrack puts a
 * new clip there, a walk, run or stay loop arms two cooldown timers, and any other clip stops
 * tracks 1 and 2. While the state is MOVE, onUpdate lets those timers play tail and mane clips on
 * tracks 1 and 2. Custom states from 1000 up run a turn or a one-shot idle clip and return to
 * THINKING when track 0 completes.
 */
package app.creature2

import app.spine.script.ScriptSpineBase
import util.Clock
import util.DirectionUtil
import creature.SkelCreature
import geom.Vector2
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random
import rs.lib.mp.spine.SpineTrackEntry

class IdleCreature(
  skelCreature: SkelCreature
) : ScriptSpineBase(skelCreature) {
  /**
   * Timer for one overlay track: lastTime is the clock reading in ms of the last trigger, or 0
   * when the overlay is disarmed, and duration is the extra gap in seconds before the next
   * trigger.
   */
  class Cooldown(
    var duration: Float,
    var lastTime: Long,
  )

  override fun getBaseWalkSpeed(): Float = 120f
  override fun getRunSpeed() = 500f
  override fun getDefaultSpeed(): Float = 4f

  private var animVariant = 0
  private var altAnimSet = false
  private var turnDuration = 0f
  private var turnElapsed = 0f

  /**
   * Entry i governs track i + 1: entry 0 drives the tail clips on track 1 and entry 1 the mane
   * clip on track 2.
   */
  private val cooldowns = arrayOf(
    Cooldown(0f, 0),
    Cooldown(0f, 0),
  )

  init {
    setDirectionMode(DIR_RAW_TO_DIRECTION)
    setDampingFactor(1f)
    setStartSpeed(1f)
    setEndSpeed(1f)
  }

  /**
   * Route node ids the creature wanders between; the flag picks one of two five-id sets, and
   * onStart places the creature on the first id of the set.
   */
  private fun idleAnimIds() = if (this.altAnimSet) {
    arrayOf(15, 11, 29, 30, 31)
  } else {
    arrayOf(5, 0, 23, 1, 21)
  }

  /**
   * Mode 0 arms both timers, mode 1 stops the overlay tracks with a 0.2 s fade and disarms them,
   * and mode 2 fires any armed timer that has run out. A timer is due once the seconds since
   * lastTime, minus the length of the clip on its track, exceed duration: with lastTime 3000 ms
   * ago, a 1 s clip and duration 1.5, 3 − 1 = 2 > 1.5, so a new clip starts.
   */
  private fun updateIdleCycle(startIndex: Int) {
    when (startIndex) {
      0 -> {
        // First gaps are 1–2 s for the tail and 1–3 s for the mane.
        cooldowns[0].duration = 1f + Random.nextFloat() * 1f
        cooldowns[1].duration = 1f + Random.nextFloat() * 2f
        cooldowns[0].lastTime = Clock.now()
        cooldowns[1].lastTime = Clock.now()
      }
      1 -> {
        val len = cooldowns.size
        for (i in 0 until len) {
          stopAnimation( i + 1, 0.2f)
          cooldowns[i].lastTime = 0L
        }
      }
      2 -> {
        val now = Clock.now()
        val len = cooldowns.size
        for (i in 0 until len) {
          val trackIndex = i + 1
          val c = cooldowns[i]
          if (c.lastTime == 0L) continue
          val e = tracks[trackIndex]
          val current = if (e == null) 0f else (e.getAnimationEnd() - e.getAnimationStart())
          val elapsed = (now - c.lastTime) * 0.001f
          if (elapsed - current <= c.duration) continue
          when (i) {
            0 -> {
              val names = listOf("idle/tail", "idle/tail_1", "idle/tail_2", "idle/tail_3")
              playOnTrack(trackIndex, names.random(), false, false)
              // Rerolled gaps are 1–2.5 s for the tail here and 2–4 s for the mane below.
              c.duration = 1f + Random.nextFloat() * 1.5f
            }
            1 -> {
              playOnTrack(trackIndex, listOf("idle/waving_mane").random(), false, false)
              c.duration = 2f + Random.nextFloat() * 2f
            }
            else -> continue
          }
          c.lastTime = Clock.now()
        }
      }
    }
  }

  /**
   * Codes below 1000 belong to the base script; custom codes are stored and start their track-0
   * clip here, and onUpdate ends them.
   */
  override fun setState(stateCode: Int, cmdArg: Int) {
    if (stateCode < 1000) {
      super.setState(stateCode, cmdArg)
      return
    }
    this.stateCode = stateCode
    this.cmdArg = cmdArg
    when (stateCode) {
      1000 -> {
        // The turn state makes the creature visible again after onStart hid it with alpha 0.
        this.spine.setAlpha(1f)
        setWalkMode()
        playOnTrack(0, this.moveMode + "/" + "turn", false)
        val e = this.tracks[0] ?: throw IllegalStateException("Required value was null.")
        // The full turn length is stored so onUpdate can derive progress as the track's remaining
        // time decreases.
        this.turnDuration = e.getTrackDuration()
        this.turnElapsed = 0f
      }
      1002 -> {
        playOnTrack(0, "idle/head_down", false)
      }
      1003 -> {
        playOnTrack(0, "idle/head_up", false)
      }
      1004 -> {
        playOnTrack(0, "idle/kicks", false)
      }
      1005 -> {
        playOnTrack(0, "idle/waving_mane", false)
      }
    }
  }

  override fun getMixDuration(cur: String, next: String): Float {
    if (cur == "walk/default" && next == "walk/turn") {
      return 0.2f
    }
    if (cur == "walk/default" && next == "walk/end") {
      return 0.1f
    }
    if (cur == "walk/default" && next == "idle/kicks") {
      return 0.2f
    }
    if (cur == "walk/default" && next == "idle/waving_mane") {
      return 0.2f
    }
    if (cur == "run/default" && next == "run/turn") {
      return 0.5f
    }
    return super.getMixDuration(cur, next)
  }

  /**
   * Draws random ids until one differs from the nearest node, so each route leaves the current
   * spot; with five ids the loop ends once a different id comes up.
   */
  override fun planRoute() {
    val nearestNode = this.routeFinder.findNearestNode(this.positionWS, idleAnimIds().toList())
    var destNode = nearestNode
    while (destNode == nearestNode) {
      destNode = idleAnimIds().random()
    }
    addRouteToNode(destNode)
  }

  /**
   * Resets to a hidden creature on the first node with only a DELAY command queued before the base
   * start runs, then applies the facing.
   */
  override fun onStart() {
    val pos = this.routeFinder.getNode(idleAnimIds()[0]).position
    this.spine.getState().clearTracks()
    this.spine.setAlpha(0f)
    this.actor.setWorldX(pos.x)
    this.actor.setWorldZ(pos.y)
    setMoveSpeed(this.getBaseWalkSpeed())
    this.pendingCmds.clear()
    this.pendingCmds.add(Pair(DELAY, this.animVariant))
    super.onStart()
    applyDirection()
  }

  override fun onUpdate(dt: Long) {
    super.onUpdate (dt)
    val timeDelta = dt * 0.001f
    when (stateCode) {
      MOVE -> {
        updateIdleCycle(2)
      }
      1000 -> {
        val e = this.tracks[0] ?: throw IllegalStateException("Required value was null.")
        // Turn progress comes from track 0: elapsed = full length − remaining time, then clamped
        // to 0–1 as t.
        this.turnElapsed = this.turnDuration - e.getTrackRemainingTime()
        val dir = if (this.facing == 2) 1f else -1f
        val t = min(max(this.turnElapsed / this.turnDuration, 0f), 1f)
        // The push starts along the facing (speed 120 facing 2 gives (96, 0) after the 0.8 and 0.1
        // scaling) and swings through 180 degrees as t reaches 1, ending opposite.
        applyForce(
          Vector2(this.moveSpeed * dir, 0f).rotate(180f * t * dir).mul(Vector2(0.8f, 0.1f)),
          4f,
          timeDelta
        )
        val entry = this.tracks[0]
        // When the turn finishes, the facing flips and the script goes back to THINKING.
        if (entry == null || entry.isComplete()) {
          setFacing(DirectionUtil.opposite(this.facing))
          applyDirection()
          setState(THINKING)
        }
      }
      1002,
      1003,
      1004,
      1005 -> {
        // The one-shot idle clips apply a zero force and hand back to THINKING once track 0
        // completes or is empty.
        val dir = if (this.facing == 2) 1f else -1f
        applyForce(Vector2(0f * dir, 0f), 4f, timeDelta)
        val e = this.tracks[0]
        if (e == null || e.isComplete()) {
          setState(THINKING)
        }
      }
    }
  }

  /**
   * A new clip on track 0 is detected by comparing the track-0 entry before and after the base
   * call. Clips that updateIdleCycle plays on tracks 1 and 2 leave the timers alone, so the
   * overlays restart without re-arming or stopping themselves.
   */
  override fun playOnTrack(
    index: Int,
    name: String,
    loop: Boolean,
    alpha: Boolean
  ): SpineTrackEntry? {
    val lastEntry = tracks[0]
    val res = super.playOnTrack(index, name, loop, alpha)
    if (index == 0 && lastEntry != tracks[0]) {
      if (setOf("walk/default", "run/default", "walk/stay").contains(trackNames[0])) {
        updateIdleCycle(0)
      } else {
        updateIdleCycle(1)
      }
    }
    return res
  }

}
