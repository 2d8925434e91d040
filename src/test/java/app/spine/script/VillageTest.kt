/*
 * Drives the village landscape through the host with timed frames and checks its actors. It covers
 * which animals appear with which scripts, and how grandpa's planner starts a new scene when one
 * ends. Buttons and taps start scenes. Swimming, chicken plucking and feeding, dog fetching, cat
 * roaming, skins, the walking clip and pausing with "play off" are each tested. Actors are found
 * by name in the actor layer, and their clips are read per track from the Spine animation state.
 */
package app.spine.script

import app.Host
import app.VILLAGE_ID
import app.creature.PetCreature
import app.creature2.IdleCreature
import app.village.scene.ChickenIntroScene
import app.village.scene.DogActionPlanner
import app.village.scene.FishingActor
import app.village.scene.FitnessActor
import app.village.scene.HomeDoorActor
import app.village.scene.MiniSceneChicken
import app.village.scene.PluckMushroomScene
import app.village.scene.SwimmingActor
import app.village.scene.ThrowStickScene
import chicken.ScriptChicken
import creature.SkelCreature
import dog.DogActorScript
import dog.StickDogActor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.spine.SpineObject

class VillageTest {
    /**
     * Sets the host to noon on the given date, lets before change the context, opens the village
     * and runs 100 ms of frames so the actors exist.
     */
    private fun open(date: String = "2026-12-20", before: (Host) -> Unit = {}): Host {
        val host = Host {}
        host.execute("time $date 12:00")
        before(host)
        host.execute("open $VILLAGE_ID")
        host.waitMs(100)
        return host
    }

    private val Host.village get() = landscape as VillageLandscape2
    /**
     * Every child with the name is cast to SkelCreature, so a same-named child of another type
     * fails the cast.
     */
    private fun Host.actors(name: String) = village.getActorLayer().container.children.filter { it.name == name }.map { it as SkelCreature }
    /**
     * single() fails when there are none, or more than one, with the name.
     */
    private fun Host.actor(name: String) = actors(name).single()
    /**
     * The planner is grandpa's script, and the current scene is its child.
     */
    private val Host.planner get() = actor("grandpa").script as DogActionPlanner
    private val Host.scene get() = planner.getChild()
    /**
     * Null when nothing plays on the track.
     */
    private fun SkelCreature.clip(track: Int = 0) = (content as SpineObject).state.getCurrent(track)?.animationName

    /** Runs frames until the condition holds, at most the given time. */
    private fun Host.waitFor(ms: Long, condition: () -> Boolean): Boolean {
        var left = ms
        // Steps are 100 ms, so a limit that is not a multiple of 100 rounds up; waitFor(150) runs
        // at most 200 ms.
        while (!condition() && left > 0) {
            waitMs(100)
            left -= 100
        }
        // The condition is checked once more after the last step, so becoming true at the deadline
        // still counts.
        return condition()
    }

    @Test
    fun openingAddsTheAnimalsWithTheirScripts() {
        val host = open("2026-12-25")
        // The date opened here, unlike the default date, starts the planner with a HomeDoorActor
        // and adds a ball.
        for (name in listOf("grandpa", "dog", "cat", "horse", "door")) assertNotNull(name, host.actors(name).singleOrNull())
        assertEquals(5, host.actors("chicken").size)
        assertTrue(host.actor("dog").script is DogActorScript)
        assertTrue(host.actor("cat").script is PetCreature)
        assertTrue(host.actor("horse").script is IdleCreature)
        assertTrue(host.actors("chicken").all { it.script is ScriptChicken })
        assertTrue(host.scene is HomeDoorActor)
        assertNotNull(host.village.getActorLayer().container.getChildByNameOrNull("ball"))
        val buttons = host.village.getActorLayer().buttons
        assertTrue(buttons.isVisible)
        assertTrue(listOf("house", "fish", "workout", "yoga", "swim", "dog_play").all { buttons.getChildByName(it).isVisible })

        assertNull(open().village.getActorLayer().container.getChildByNameOrNull("ball"))
        // With context mode 2 or 4 the button panel is hidden.
        for (mode in listOf(2, 4)) assertFalse(open { it.context.mode = mode }.village.getActorLayer().buttons.isVisible)
    }

    @Test
    fun plannerStartsANewActionWhenOneEnds() {
        val host = open()
        repeat(5) {
            val scene = host.scene!!
            assertTrue(scene is FitnessActor || scene is FishingActor || scene is MiniSceneChicken)
            // Finishing a scene makes the planner start a different scene object at once.
            scene.finish()
            assertTrue(host.scene !== scene)
        }
    }

    @Test
    fun sceneLeavesHomeByTheWeather() {
        val host = open()
        host.execute("weather rain")
        host.execute("tap buttons/house")
        val scene = host.scene as ChickenIntroScene
        // The scene's outdoorAllowed flag picks between the sad and the plain leaving clip.
        val expected = if (scene.outdoorAllowed) "home_out/homeout_sad" else "home_out/home_out"
        assertTrue(host.waitFor(5000) { host.actor("grandpa").clip() == expected })
    }

    @Test
    fun buttonsStartTheirScenes() {
        val host = open()
        val expected = mapOf("house" to ChickenIntroScene::class, "fish" to FishingActor::class, "workout" to FitnessActor::class,
            "yoga" to FitnessActor::class, "swim" to SwimmingActor::class)
        for ((button, type) in expected) {
            host.execute("tap buttons/$button")
            assertEquals(button, type, host.scene!!::class)
        }
        host.execute("tap buttons/horse")
        // Tapping the horse button adds a second horse within a second.
        assertTrue(host.waitFor(1000) { host.actors("horse").size == 2 })
    }

    @Test
    fun swimmingJumpsSwimsWithSplashesAndComesAshore() {
        val host = open()
        host.execute("tap buttons/swim")
        val grandpa = host.actor("grandpa")
        // Waits up to 40 s for the swim clip; the splash loop actor must be shown by then.
        assertTrue(host.waitFor(40000) { grandpa.clip() == "swimming/swim" })
        val splash = host.actor("splash_loop")
        assertTrue(splash.isVisible)
        assertTrue(host.waitFor(120000) { grandpa.clip() == "swimming/get_out_of_water" })
        // After coming ashore the scene ends and the splash's Spine content is hidden.
        assertTrue(host.waitFor(60000) { host.scene !is SwimmingActor })
        assertFalse((splash.content as SpineObject).visible)
    }

    @Test
    fun doorTapInsideTheDelayPlucksAChicken() {
        val host = open()
        host.execute("tap door")
        assertTrue(host.scene is PluckMushroomScene)
        val grandpa = host.actor("grandpa")
        val chickens = host.actors("chicken")
        // One chicken stays 30 units beside grandpa, the others far away.
        assertTrue(host.waitFor(30000) {
            // Positions are reset on every step because the actors keep moving, so each check sees
            // this layout.
            chickens.forEachIndexed { i, chicken ->
                chicken.worldX = grandpa.worldX + if (i == 0) 30f else 500f
                chicken.worldZ = grandpa.worldZ
            }
            (grandpa.content as SpineObject).attachedSkeletons.isNotEmpty()
        })
        // Only the chicken placed beside grandpa leaves the layer; the other four stay.
        assertEquals(chickens.drop(1).toSet(), host.actors("chicken").toSet())
    }

    @Test
    fun grandpaTapCyclesSkins() {
        val host = open()
        val skins = (1..6).map {
            host.execute("tap grandpa")
            (host.actor("grandpa").content as SpineObject).skeleton.skin
        }
        // Each tap moves to the next skin, and after six taps the cycle wraps to its first skin.
        assertEquals(listOf("naked_flowers", "naked_gray", "naked_strip", "normal", "holiday", "naked_flowers"), skins)
    }

    @Test
    fun enteringByTheLongerClipPullsGrandpaToTheDoor() {
        val host = open()
        val grandpa = host.actor("grandpa")
        // Route node 2's position serves as the door.
        val door = host.village.getRouteFinder().getNode(2).position
        // The 3 s entry is picked a third of the time; its pull toward the door still runs after 2 s.
        assertTrue(host.waitFor(7_200_000) { grandpa.clip() == "home_in/scene" && (grandpa.content as SpineObject).state.getCurrent(0)!!.trackTime in 2f..2.9f })
        grandpa.worldX = door.x + 10f
        host.waitMs(16)
        // One frame after grandpa is moved 10 units off, he must be back within 10 units of the
        // door.
        assertTrue(Math.abs(grandpa.worldX - door.x) < 10f)
    }

    @Test
    fun dogEntersWandersWithOverlaysFetchesAndLeaves() {
        val host = open()
        val dog = host.actor("dog")
        val dogScript = dog.script as DogActorScript
        val run = dogScript.getOwnerScript() as StickDogActor
        assertTrue(dog.clip()!!.startsWith("entrance_script/"))
        // After its entrance clip, the dog walks within a minute with a tail idle on track 1,
        // staying at z 350 or less and alpha 0.9 or more.
        assertTrue(host.waitFor(60000) { dog.clip() == "walk/default" && dog.clip(1)?.startsWith("idle/tail") == true })
        assertTrue(dog.worldZ <= 350f && dog.content.alpha >= 0.9f)
        host.execute("tap buttons/dog_play")
        val throwScene = host.scene as ThrowStickScene
        // The button starts a ThrowStickScene and marks a throw pending on the dog's
        // StickDogActor. The dog carries the stick on track 2, the scene ends, the flag clears,
        // and once the run finishes the owner script is null until the dog button starts a new
        // run.
        assertTrue(run.isThrowPending)
        assertTrue(host.waitFor(60000) { dog.clip(2) == "idle/head_stick" })
        assertTrue(host.waitFor(120000) { host.scene !== throwScene })
        assertFalse(run.isThrowPending)
        assertTrue(host.waitFor(300000) { run.finished })
        assertNull(dogScript.getOwnerScript())
        host.execute("tap buttons/dog")
        assertTrue(dogScript.getOwnerScript() is StickDogActor)
    }

    @Test
    fun catEntersFromTheEdgeAndHorseKeepsTailAndMane() {
        val host = open()
        val cat = host.actor("cat")
        // The cat starts more than 1000 units from x 0 on either side and comes within 600 units
        // in a minute.
        assertTrue(cat.worldX > 1000f || cat.worldX < -1000f)
        val horse = host.actor("horse")
        val tracks = HashSet<String>()
        // Collects the clips on tracks 1 and 2 for a full minute; the condition returns false, so
        // waitFor runs the whole time.
        host.waitFor(60000) {
            horse.clip(1)?.let { tracks.add(it) }
            horse.clip(2)?.let { tracks.add(it) }
            false
        }
        assertTrue(tracks.any { it.startsWith("idle/tail") })
        assertTrue(tracks.contains("idle/waving_mane"))
        assertTrue(cat.worldX in -600f..600f)
    }

    @Test
    fun chickensComeToFeedingRefreshAndGoOnDetach() {
        val host = open()
        val chickens = host.actors("chicken")
        // After onFeed, each chicken must be seen eating at route node 20, within 15 units in x
        // and 6 in z; once seen, it stays counted.
        chickens.forEach { (it.script as ScriptChicken).onFeed() }
        val place = host.village.getRouteFinder().getNode(20).position
        val fed = HashSet<SkelCreature>()
        assertTrue(host.waitFor(20000) {
            fed.addAll(chickens.filter { it.clip() == "eat" && Math.abs(it.worldX - place.x) <= 15f && Math.abs(it.worldZ - place.y) <= 6f })
            fed.size == chickens.size
        })
        val scripts = chickens.map { it.script }
        host.execute("time 2026-12-20 18:00")
        // A time change gives every chicken a new script object.
        assertTrue(chickens.indices.all { chickens[it].script !== scripts[it] })
        host.execute("open norvinix")
        // Opening another landscape disposes every chicken and removes it from the layer.
        assertTrue(chickens.all { it.isDisposed && it.parent == null })
    }

    @Test
    fun catKeepsRoaming() {
        val host = open()
        val cat = host.actor("cat")
        val places = (1..60).map {
            host.waitMs(60000)
            cat.worldX to cat.worldZ
        }
        // Samples once a minute for an hour; no five samples in a row may share one position.
        assertTrue(places.windowed(5).none { it.toSet().size == 1 })
    }

    @Test
    fun grandpaWalksLeftWithTheStraightClip() {
        val host = open()
        val grandpa = host.actor("grandpa")
        // Runs up to 30000 frames of 16 ms and passes at the first frame where grandpa moved left
        // with the walk clip.
        assertTrue((1..30000).any {
            val x = grandpa.worldX
            host.waitMs(16)
            grandpa.worldX < x && grandpa.clip() == "walk/walk"
        })
    }

    @Test
    fun playOffStopsTheActorsAndTheirClips() {
        val host = open()
        host.waitMs(2000)
        val actors = host.village.getActorLayer().container.children.filterIsInstance<SkelCreature>()
        // The state is each actor's position and its track-0 time.
        fun state() = actors.map { Triple(it.worldX, it.worldZ, (it.content as SpineObject).state.getCurrent(0)?.trackTime) }
        host.execute("play off")
        val paused = state()
        host.waitMs(3000)
        // While paused nothing moves or advances, and 3 s after play on the state has changed.
        assertEquals(paused, state())
        host.execute("play on")
        host.waitMs(3000)
        assertTrue(paused != state())
    }
}
