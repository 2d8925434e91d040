/*
 * Keeps a village character busy by choosing and launching one scripted scene after another.
 * chooseAndStartAction picks a random scene, configures it and launches it with a shared listener.
 * That listener calls chooseAndStartAction again when a script ends, so onStart begins a loop that
 * also resumes after any start* method. lastActionTime and nextDelay mark the window of the last
 * random choice, and actionCount drives the alternating outdoor flag passed to scenes.
 */
package app.village.scene

import creature.SkelCreature
import app.spine.script.VillageLandscape2
import dog.DogActorScript
import selection.IndexRandom
import script.Script
import kotlin.random.Random
import util.Clock
import rs.lib.mp.gl.actor.ActorScript
import rs.lib.mp.pixi.DisplayObjectContainer

class DogActionPlanner(
    private val skelCreature: SkelCreature,
) : ActorScript(skelCreature) {
    /**
     * Length of the window after lastActionTime in which startPluckAction may run, in Clock.now()
     * units; each random choice sets it from 20000 up to 39999 and a pluck sets it to 0.
     */
    private var nextDelay: Int = 0
    private var lastActionTime: Long = 0L
    private var actionCount: Int = 0
    private val container: DisplayObjectContainer
    private val hasHoliday: Boolean
    private val canRoamChickens: Boolean
    private val choiceRandom = IndexRandom(1)
    private val subChoiceRandom = IndexRandom(1)
    private val durationRandom = IndexRandom(2)
    private val random = Random(Clock.now())
    private val seasons = listOf("holiday", "normal")
    private val season: String = seasons.random(Random.Default)
    private val listener = object : Script.Listener {
        override fun onScriptEnded(s: Script) {
            chooseAndStartAction()
        }
    }

    init {
        val landscape = skelCreature.landscapeView.landscape as VillageLandscape2
        container = landscape.getSpineScene().getContainer()
        hasHoliday = skelCreature.context.calendar.isHoliday()
        // Chicken variant 6 is allowed only when the container has a child named chicken and the
        // calendar reports no holiday.
        canRoamChickens = container.getChildByNameOrNull("chicken") != null && !hasHoliday
    }

    fun chooseAndStartAction() {
        lastActionTime = Clock.now()
        nextDelay = random.nextInt(20_000, 40_000)
        val planned: HomeDoorActor
        when {
            // random.nextInt(3) returns 0, 1 or 2, so about one call in three takes this branch
            // and the rest build a chicken mini scene.
            random.nextInt(3) == 0 -> {
                if (choiceRandom.nextInt(2) == 0) {
                    val level = subChoiceRandom.nextInt(3)
                    val fitness = FitnessActor(this, skelCreature, level)
                    planned = fitness
                    fitness.setSelectedLevel(nextDelay)
                    planned.setOutdoorAllowed(nextAlternate())
                } else {
                    val fishing = FishingActor(this, skelCreature)
                    planned = fishing
                    fishing.setFishType(nextDelay)
                    // This branch advances actionCount without calling nextAlternate, which flips
                    // the parity the next nextAlternate call sees.
                    actionCount++
                }
            }

            else -> {
                var chickenVariant = durationRandom.nextInt(7)
                // Variant 6 needs chickens in the village
                while (chickenVariant == 6 && !canRoamChickens) {
                    chickenVariant = durationRandom.nextInt(7)
                }
                val chicken = MiniSceneChicken(this, skelCreature, chickenVariant)
                planned = chicken
                chicken.setVariant(nextDelay)
                planned.setOutdoorAllowed(nextAlternate())
            }
        }
        launch(planned, listener)
    }

    fun startPluckAction() {
        // Example: lastActionTime 1000, nextDelay 30000 and now 20000 give 19000 < 30000, so the
        // pluck starts; nextDelay 0 then makes later calls return early until a new random choice.
        if (!isWithinDelay()) {
            return
        }
        lastActionTime = Clock.now()
        nextDelay = 0
        val planned = PluckMushroomScene(this, skelCreature)
        planned.setOutdoorAllowed(nextAlternate())
        launch(planned, listener)
    }

    fun startStickThrow(dogActor: SkelCreature) {
        var planned = ThrowStickScene(this, skelCreature)
        planned.setOutdoorAllowed(nextAlternate())
        launch(planned, listener)
        // If the first scene is not finished after launch, the dog script goes to mode 3 and a
        // second scene with awaitsCue true is launched, which skips the variant, depth and alpha
        // checks in ThrowStickScene.onStart.
        if (!planned.finished) {
            (dogActor.script as? DogActorScript)?.mode = 3
            planned = ThrowStickScene(this, skelCreature, true)
            planned.setOutdoorAllowed(nextAlternate())
            launch(planned, listener)
        }
    }

    fun startRunAction() {
        val planned = FishingActor(this, skelCreature)
        planned.setOutdoorAllowed(nextAlternate())
        launch(planned, listener)
    }

    fun startSniffAction() {
        val planned = SwimmingActor(this, skelCreature)
        planned.setOutdoorAllowed(nextAlternate())
        launch(planned, listener)
    }

    fun startBarkAction() {
        val planned = ChickenIntroScene(this, skelCreature)
        planned.setOutdoorAllowed(nextAlternate())
        launch(planned, listener)
    }

    fun startWanderAction() {
        val level = subChoiceRandom.nextInt(3)
        val planned = FitnessActor(this, skelCreature, level)
        planned.setOutdoorAllowed(nextAlternate())
        launch(planned, listener)
    }

    fun startIdleAction() {
        val planned = FitnessActor(this, skelCreature, 2)
        planned.setOutdoorAllowed(nextAlternate())
        launch(planned, listener)
    }

    override fun onStart() {
        chooseAndStartAction()
        super.onStart()
    }

    private fun isWithinDelay(): Boolean {
        val now = Clock.now()
        val timeSinceLast = now - lastActionTime
        return timeSinceLast < nextDelay
    }

    private fun nextAlternate(): Boolean {
        // Yields true, false, true and so on as actionCount goes 0, 1, 2; count 4 gives true and
        // leaves 5.
        val idx = actionCount % 2
        actionCount += 1
        return idx == 0
    }

    fun getSeason(): String {
        return season
    }

}
