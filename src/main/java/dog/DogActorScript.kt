package dog

import creature.SkelCreature
import kotlin.random.Random
import rs.lib.mp.gl.actor.ActorScript
import script.Script
import util.Clock

/**
 * The dog's own script. It owns the dog's runs: each run is a StickDogActor of the current mode
 * (its entrance variant, 0 to 4); after a run the dog stays away for 10 to 30 s, then comes back
 * in a random mode. A tap brings an absent dog back at once.
 */
class DogActorScript(private val dog: SkelCreature) : ActorScript(dog) {
    /**
     * Passed as the variant of the next StickDogActor. The first run always uses 0.
     */
    var mode = 0
    private var owner: StickDogActor? = null
    private val random = Random(Clock.now())
    private var returnTime = 0L
    private val listener = object : Script.Listener {
        override fun onScriptEnded(s: Script) {
            // Only the end of the current run counts. Other scripts that end with this listener
            // are ignored.
            if (s != owner) return
            owner = null
            mode = random.nextInt(5)
            // nextInt's upper bound is exclusive, so the wait is 10000 to 29999 ms.
            returnTime = Clock.now() + random.nextInt(10_000, 30_000)
        }
    }

    /**
     * Null while the dog is away.
     */
    fun getOwnerScript(): ActorScript? = owner

    override fun onStart() {
        startRun()
    }

    override fun onUpdate(dt: Long) {
        if (owner == null && Clock.now() >= returnTime) startRun()
    }

    /**
     * A tap during a run does nothing.
     */
    fun onTap() {
        if (owner == null) startRun()
    }

    private fun startRun() {
        val run = StickDogActor(dog, mode)
        owner = run
        launch(run, listener)
    }
}
