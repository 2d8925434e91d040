/*
 * Populates a village landscape with Spine-animated actors (grandpa, dog, cat, horse, a door,
 * water effects and a hidden stick), a chicken flock, an optional ball, and a panel of named
 * buttons that send commands to grandpa's DogActionPlanner or the dog's script. The door skeleton
 * comes from the preload task, and doAfterAttach then wires the buttons and starts the other
 * loads. Each load's finish callback posts actor creation to the landscape's thread controller and
 * adds the actor to the container. The grandpa and dog fields stay null until their posted blocks
 * run, so every button handler checks them and does nothing until then. Most buttons start hidden
 * and are shown once grandpa is built. detach disposes the flock, and doDetach disposes the
 * container and unsubscribes from context changes.
 */
package app.spine.script

import app.creature.PetCreature
import app.creature2.IdleCreature
import app.village.scene.DogActionPlanner
import creature.SkelCreature
import creaturedata.SpineCreatureData
import chicken.ChickenFlock
import dog.DogActorScript
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.gl.actor.ActorHelper
import rs.lib.mp.pixi.Circle
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.task.LoadTask
import rs.lib.mp.task.Task
import platform.Platform
import text.TextFactory
import text.TextStyle
import landscapecontext.LandscapeContextDelta
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.core.LandscapeSpineLoadTask

class VillageAnimalsPart(path: String) : LandscapePart(path) {

    /**
     * Set only inside the posted block of loadGrandpa; the buttons and the tap listener read it
     * and skip their work while it is null.
     */
    var grandpa: SkelCreature? = null

    /**
     * Assigned at the end of loadDog's posted block; the "dog" and "dog_play" handlers do nothing
     * before that.
     */
    private var dog: SkelCreature? = null

    /**
     * Filled by the preload door task; createDoor builds nothing if it is still null.
     */
    private var doorSpine: SpineObject? = null

    public lateinit var ball: LandscapeActor

    private lateinit var chickenFlock: ChickenFlock
    /**
     * Tap counter read by grandpaTapListener; it only grows, and the modulo below picks the skin.
     */
    private var skinIndex = 1

    // Each tap switches grandpa to the next of five skins
    private val grandpaTapListener = object : EventDispatcher<RsMotionEvent>() {
        override fun onEvent(event: RsMotionEvent) {
            // Skipped before grandpa exists, and the counter is not advanced in that case.
            val g = grandpa ?: return
            val e = g.getBody().spine
            // The current value is read before the increment. Grandpa loads wearing the holiday skin
            // of index 0, so the counter starts the cycle at index 1.
            val index = skinIndex
            skinIndex++
            when (index % 5) {
                0 -> e.getSkeleton().setSkin("holiday")
                1 -> e.getSkeleton().setSkin("naked_flowers")
                2 -> e.getSkeleton().setSkin("naked_gray")
                3 -> e.getSkeleton().setSkin("naked_strip")
                4 -> e.getSkeleton().setSkin("normal")
            }
            // Resets bones and slots to the setup pose so the slots show attachments from the skin
            // just set.
            e.getSkeleton().setToSetupPose()
        }
    }


    /**
     * Called once grandpa is built; reveals the buttons that initButtons hid. "dog" and "horse"
     * are not touched here because they were never hidden.
     */
    private fun showButtons() {
        var child = buttons.getChildByName("house")
        child.setVisible(true)

        child = buttons.getChildByName("fish")
        child.setVisible(true)

        child = buttons.getChildByName("workout")
        child.setVisible(true)

        child = buttons.getChildByName("yoga")
        child.setVisible(true)

        child = buttons.getChildByName("swim")
        child.setVisible(true)

        child = buttons.getChildByName("dog_play")
        child.setVisible(true)
    }

    /**
     * Builds the door from the preloaded skeleton; a down event on it starts grandpa's pluck
     * action unless the context input lock is held.
     */
    private fun createDoor() {
        val spineObject = doorSpine ?: return
        val factory = SpineCreatureData(spineObject)
        factory.setStartAnimation("idle")
        val door = SkelCreature(view, factory)
        door.name = "door"
        door.setZOrderUpdateEnabled(true)
        door.setScale(0.85f)
        door.setWorldX(-2f)
        door.setWorldY(-5f)
        door.setWorldZ(456F)
        door.build()
        door.onMotion.add { e ->
            if (!(e as RsMotionEvent).isDown()) return@add
            if (!context.inputLock.isLocked()) {
                // The safe cast yields null if grandpa is missing or runs another script, so the
                // tap is then ignored.
                val planner = grandpa?.script as? DogActionPlanner
                planner?.startPluckAction()
            }
        }
        container.addChild(door)
    }

    /**
     * Creates the yellow ball only used in holiday mode and stores it in the lateinit ball field,
     * which stays unset otherwise.
     */
    private fun createBall() {
        val m = Circle()
        m.setColor(0xFFFF00)
        m.setRadius(20f)
        // Moves the pivot down by the radius; the label below copies the same pivot so both line
        // up vertically.
        m.setPivotY(m.getRadius())
        val ball = LandscapeActor(view, m)
        this.ball = ball
        ball.name = "ball"
        ball.setZOrderUpdateEnabled(true)
        val fontSize = 15
        val textStyle = TextStyle(Platform.defaultFont(), fontSize)
        val textField = TextFactory.create(textStyle)
        // The label starts empty; nothing in this class writes text into it afterwards.
        textField.setText("")
        textField.setX(10F)
        textField.setPivotY(m.getPivotY())
        ball.addChild(textField)

        container.addChild(ball)

        ball.setWorldZ(210F)
        ball.setWorldX(0f)
        ball.setWorldY(0f)
    }

    private fun initButtons() {
        // Hides the whole panel in context modes 4 and 2; the visibility set on single buttons
        // below only shows when the panel itself is visible.
        buttons.setVisible(landscape.getContext().mode != 4 && landscape.getContext().mode != 2)


        var child = buttons.getChildByName("house")
        child.setInteractive(true)
        // Stays hidden until showButtons runs after grandpa loads, because its handler needs
        // grandpa's planner.
        child.setVisible(false)
        child.onMotion.add { e ->
            if (!(e as RsMotionEvent).isDown()) return@add
            val g = grandpa
            if (g != null) {
                val planner = g.script as? DogActionPlanner
                planner?.startBarkAction()
            }
        }

        child = buttons.getChildByName("fish")
        child.setInteractive(true)
        child.setVisible(false)
        child.onMotion.add { e ->
            if (!(e as RsMotionEvent).isDown()) return@add
            val g = grandpa
            if (g != null) {
                val planner = g.script as? DogActionPlanner
                planner?.startRunAction()
            }
        }

        // Visible from the start; taps before the dog finishes loading are ignored by the null
        // check.
        child = buttons.getChildByName("dog")
        child.setInteractive(true)
        child.onMotion.add { e ->
            val d = dog
            // One check covers both the non-down events and the case where the dog is not loaded
            // yet.
            if (!(e as RsMotionEvent).isDown() || d == null) return@add
            val script = d.script as? DogActorScript
            script?.onTap()
        }

        child = buttons.getChildByName("dog_play")
        child.setInteractive(true)
        child.setVisible(false)
        child.onMotion.add { e ->
            if (!(e as RsMotionEvent).isDown()) return@add
            // The stick throw needs both actors: no dog ends the handler, and no grandpa skips the
            // call.
            val d = dog ?: return@add
            val g = grandpa
            if (g != null) {
                val planner = g.script as? DogActionPlanner
                planner?.startStickThrow(d)
            }
        }

        child = buttons.getChildByName("horse")
        child.setInteractive(true)
        child.onMotion.add { e ->
            if (!(e as RsMotionEvent).isDown()) return@add
            // Every down event starts a new load and adds another horse; horses already in the
            // scene stay.
            val p = "assets://landscape/village2/horse.zip"
            loadHorse(p)
        }


        child = buttons.getChildByName("workout")
        child.setInteractive(true)
        child.setVisible(false)
        child.onMotion.add { e ->
            if (!(e as RsMotionEvent).isDown()) return@add
            val g = grandpa
            if (g != null) {
                val planner = g.script as? DogActionPlanner
                planner?.startWanderAction()
            }
        }


        child = buttons.getChildByName("yoga")
        child.setInteractive(true)
        child.setVisible(false)
        child.onMotion.add { e ->
            if (!(e as RsMotionEvent).isDown()) return@add
            val g = grandpa
            if (g != null) {
                val planner = g.script as? DogActionPlanner
                planner?.startIdleAction()
            }
        }

        child = buttons.getChildByName("swim")
        child.setInteractive(true)
        child.setVisible(false)
        child.onMotion.add { e ->
            if (!(e as RsMotionEvent).isDown()) return@add
            val g = grandpa
            if (g != null) {
                val planner = g.script as? DogActionPlanner
                planner?.startSniffAction()
            }
        }
    }

    // Bundled "assets://" paths are loaded directly, other paths are downloaded for the landscape
    private fun loadCat(path: String) {
        val isAssets = path.startsWith("assets://")
        // Both task types have the same callback flow; the later casts pick the matching type to
        // read obj.
        val task = if (isAssets) SpineLoadTask(landscape.getRenderer(), path, "cat", arrayOf("cat.skel"))
        else LandscapeSpineLoadTask(landscape, "cat", arrayOf("cat.skel"), path, 0)
        task.setOnFinishCallbackFun {
            // Cancelled or failed loads create no cat; a successful task with a null obj throws
            // instead.
            if (!task.isCancelled && task.isSuccess()) {
                val spineObject =
                    if (isAssets) (task as SpineLoadTask).obj ?: throw IllegalStateException("Required value was null.") else (task as LandscapeSpineLoadTask).obj
                        ?: throw IllegalStateException("Required value was null.")
                // Actor creation is posted to the landscape thread controller instead of being
                // done in the load callback.
                landscape.getThreadController().post {
                    val factory = SpineCreatureData(spineObject)
                    factory.setStartAnimation("walk/default")
                    val cat = SkelCreature(view, factory)
                    cat.name = "cat"
                    cat.setZOrderUpdateEnabled(true)
                    cat.setScale(0.2f)
                    cat.setWorldX(-54f)
                    cat.setWorldY(0f)
                    cat.setWorldZ(326F)
                    cat.build()
                    // The cat is not kept in a field, so nothing else in this class reaches it
                    // after creation.
                    cat.runScript(PetCreature(cat, 0))
                    container.addChild(cat)
                }
            }
        }
        task.start()
    }

    private fun loadDog(path: String) {
        val isAssets = path.startsWith("assets://")
        val task = if (isAssets) SpineLoadTask(landscape.getRenderer(), path, "dog", arrayOf("dog.skel"))
        else LandscapeSpineLoadTask(landscape, "dog", arrayOf("dog.skel"), path, 0)
        task.setOnFinishCallbackFun {
            if (!task.isCancelled && task.isSuccess()) {
                val spineObject =
                    if (isAssets) (task as SpineLoadTask).obj ?: throw IllegalStateException("Required value was null.")
                    else (task as LandscapeSpineLoadTask).obj
                        ?: throw IllegalStateException("Required value was null.")
                landscape.getThreadController().post {
                    val factory = SpineCreatureData(spineObject)
                    factory.setStartAnimation("walk/default")
                    val dog = SkelCreature(view, factory)
                    dog.name = "dog"
                    dog.setZOrderUpdateEnabled(true)
                    dog.setScale(0.06f)
                    dog.setWorldX(-54f)
                    dog.setWorldY(0f)
                    dog.setWorldZ(326F)
                    dog.build()
                    dog.runScript(DogActorScript(dog))
                    container.addChild(dog)
                    // Stored last, after the dog is built, scripted and added, so the handlers
                    // only see a complete dog.
                    this.dog = dog
                }
            }
        }
        task.start()
    }

    /**
     * Returns the task without starting it; doCreatePreloadTask adds it to the preload group. It
     * reads door.skel from grandpa.zip under the "grandpa" name.
     */
    private fun loadDoorTask(path: String): SpineLoadTask {
        val task = SpineLoadTask(landscape.getRenderer(), path, "grandpa", arrayOf("door.skel"))
        task.setOnFinishCallbackFun {
            // On cancel or failure doorSpine stays null and createDoor later builds no door.
            if (!task.isCancelled && task.isSuccess()) {
                val skelObject = task.obj ?: throw IllegalStateException("Required value was null.")
                doorSpine = skelObject
            }
        }
        return task
    }

    private fun loadGrandpa(path: String) {
        // Loads grandpa.skel and fisherman.skel together under the "grandpa" name.
        val task = SpineLoadTask(landscape.getRenderer(), path, "grandpa", arrayOf("grandpa.skel", "fisherman.skel"))
        task.setOnFinishCallbackFun {
            if (!task.isCancelled && task.isSuccess()) {
                val skelObject = task.obj ?: throw IllegalStateException("Required value was null.")
                landscape.getThreadController().post {
                    skelObject.setPlaying(true)
                    skelObject.setDefaultMix(0.1f)
                    // Sets the holiday skin before building, which is why the tap counter begins
                    // at index 1.
                    skelObject.getSkeleton().setSkin("holiday")
                    // The same color transform is applied to the "hat", "hat_1" and "wite" slots.
                    skelObject.setSlotColorTransform("hat", floatArrayOf(1f, 1f, 1f, 0.0f, 0.0f, 0.0f, 0f, 0f))
                    skelObject.setSlotColorTransform("hat_1", floatArrayOf(1f, 1f, 1f, 0.0f, 0.0f, 0.0f, 0f, 0f))
                    skelObject.setSlotColorTransform("wite", floatArrayOf(1f, 1f, 1f, 0.0f, 0.0f, 0.0f, 0f, 0f))

                    val factory = SpineCreatureData(skelObject)
                    factory.setStartAnimation("walk/walk")
                    val creature = SkelCreature(view, factory)
                    creature.name = "grandpa"
                    creature.setZOrderUpdateEnabled(true)
                    creature.setScale(0.5f)
                    creature.setWorldX(0f)
                    creature.setWorldZ(400F)
                    creature.build()
                    // Taps on grandpa advance the skin cycle handled by grandpaTapListener.
                    creature.onTap.add(grandpaTapListener)
                    // The buttons and the door cast this script back to DogActionPlanner; another
                    // script type would make all of them ignore taps.
                    creature.runScript(DogActionPlanner(creature))
                    container.addChild(creature)
                    // Assigned only after the creature is built, scripted and added, and right
                    // before the buttons that need it are shown.
                    grandpa = creature

                    showButtons()
                }
            }
        }
        task.start()
    }

    private fun loadHorse(path: String) {
        val isAssets = path.startsWith("assets://")
        val task = if (isAssets) SpineLoadTask(landscape.getRenderer(), path, "horse", arrayOf("horse.skel"))
        else LandscapeSpineLoadTask(landscape, "horse", arrayOf("horse.skel"), path, 0)
        task.setOnFinishCallbackFun {
            if (!task.isCancelled && task.isSuccess()) {
                val spineObject =
                    if (isAssets) (task as SpineLoadTask).obj ?: throw IllegalStateException("Required value was null.")
                    else (task as LandscapeSpineLoadTask).obj
                        ?: throw IllegalStateException("Required value was null.")
                landscape.getThreadController().post {
                    spineObject.setPlaying(true)
                    spineObject.setDefaultMix(0.1f)


                    val factory = SpineCreatureData(spineObject)
                    // No world position is set, so the horse stays at its default position;
                    // several horses from the button overlap there.
                    factory.setStartAnimation("walk")
                    val horse = SkelCreature(view, factory)
                    horse.name = "horse"
                    horse.setZOrderUpdateEnabled(true)
                    horse.setScale(0.06f)
                    horse.build()
                    horse.runScript(IdleCreature(horse))
                    container.addChild(horse)
                }
            }
        }
        task.start()
    }

    /**
     * Builds the "splash" effect from grandpa.zip; it shares grandpaTapListener, so tapping it
     * also changes grandpa's skin.
     */
    private fun loadWaterPluh(path: String) {
        val task = SpineLoadTask(landscape.getRenderer(), path, "grandpa", arrayOf("water_pluh.skel"))
        task.setOnFinishCallbackFun {
            if (!task.isCancelled && task.isSuccess()) {
                val skelObject = task.obj ?: throw IllegalStateException("Required value was null.")
                landscape.getThreadController().post {
                    skelObject.setPlaying(true)
                    // A zero default mix switches animations with no cross-fade, unlike the 0.1
                    // used for grandpa and the horse.
                    skelObject.setDefaultMix(0f)
                    val factory = SpineCreatureData(skelObject)
                    factory.setStartAnimation("animation")
                    val creature = SkelCreature(view, factory)
                    creature.name = "splash"
                    creature.setZOrderUpdateEnabled(true)
                    creature.setScale(0.5f)
                    creature.build()
                    creature.onTap.add(grandpaTapListener)
                    container.addChild(creature)
                }
            }
        }
        task.start()
    }

    private fun loadWaterSplash(path: String) {
        // Same as loadWaterPluh with water_splash.skel, a smaller scale and the name
        // "splash_loop".
        val task = SpineLoadTask(landscape.getRenderer(), path, "grandpa", arrayOf("water_splash.skel"))
        task.setOnFinishCallbackFun {
            if (!task.isCancelled && task.isSuccess()) {
                val skelObject = task.obj ?: throw IllegalStateException("Required value was null.")
                landscape.getThreadController().post {
                    skelObject.setPlaying(true)
                    skelObject.setDefaultMix(0f)
                    val factory = SpineCreatureData(skelObject)
                    factory.setStartAnimation("animation")
                    val creature = SkelCreature(view, factory)
                    creature.name = "splash_loop"
                    creature.setZOrderUpdateEnabled(true)
                    creature.setScale(0.15f)
                    creature.build()
                    creature.onTap.add(grandpaTapListener)
                    container.addChild(creature)
                }
            }
        }
        task.start()
    }

    private fun loadStick(path: String) {
        val task = SpineLoadTask(landscape.getRenderer(), path, "grandpa", arrayOf("stick.skel"))
        task.setOnFinishCallbackFun {
            if (!task.isCancelled && task.isSuccess()) {
                val skelObject = task.obj ?: throw IllegalStateException("Required value was null.")
                landscape.getThreadController().post {
                    skelObject.setPlaying(true)
                    skelObject.setDefaultMix(0f)
                    // Starts the looping "animation" on track 0 directly, in addition to the start
                    // animation set on the factory.
                    skelObject.setAnimation(0, "animation", true, false)
                    val factory = SpineCreatureData(skelObject)
                    factory.setStartAnimation("animation")
                    val creature = SkelCreature(view, factory)
                    creature.name = "stick"
                    creature.setZOrderUpdateEnabled(true)
                    // Built invisible; nothing in this class makes it visible again.
                    creature.setVisible(false)
                    creature.setScale(0.5f)
                    creature.setWorldX(0f)
                    creature.setWorldZ(400F)
                    creature.build()
                    creature.onTap.add(grandpaTapListener)
                    container.addChild(creature)
                }
            }
        }
        task.start()
    }

    /**
     * Looked up by name on every access; the cast throws if the "buttons" child is missing or is
     * not a container.
     */
    val buttons: DisplayObjectContainer
        get() = container.getChildByName("buttons") as DisplayObjectContainer

    private fun onLandscapeContextChange(e: DeltaEvent?) {
        // The parameter is nullable but is cast straight away, so a null event or other payload
        // type throws here.
        val delta = (e as DeltaEvent).data as LandscapeContextDelta

        // The flock is refreshed only on a full change or a time change; other deltas are ignored.
        if (delta.all || delta.timeChanged) {
            chickenFlock.refresh()
        }
    }

    override fun detach() {
        // The flock is disposed before the base detach runs.
        chickenFlock.dispose()
        super.detach()
    }

    override fun doAfterAttach() {
        super.doAfterAttach()

        ActorHelper.prepareContainer(container)

        // Assumes the owning landscape is a VillageLandscape2; any other landscape type makes this
        // cast throw.
        if ((landscape as VillageLandscape2).isHoliday()) {
            createBall()
        }
        // Handlers are registered before any load starts, so they already exist when loadGrandpa
        // calls showButtons.
        initButtons()
        landscape.getContext().onContextChange.add(::onLandscapeContextChange)
        chickenFlock = ChickenFlock(view)
        var path = "assets://landscape/village2/grandpa.zip"
        loadGrandpa(path)
        path = "assets://landscape/village2/dog.zip"
        loadDog(path)
        path = "assets://landscape/village2/cat.zip"
        loadCat(path)
        path = "assets://landscape/village2/horse.zip"
        loadHorse(path)
        // The flock loads its own archive; this class only refreshes it on context changes and
        // disposes it on detach.
        chickenFlock.load("assets://landscape/village2/chicken.zip")
        // Builds the door from the skeleton stored by the preload task; if that load failed, no
        // door appears.
        createDoor()
        startWaterEffects()
        startStickEffect()
    }

    /**
     * Groups the door load into a LoadTask, starts it here and returns it, so the door skeleton is
     * ready before attach.
     */
    override fun doCreatePreloadTask(): Task {
        val task = LoadTask()
        val doorTask = loadDoorTask("assets://landscape/village2/grandpa.zip")
        task.add(doorTask)
        task.start()
        return task
    }

    override fun doDetach() {
        // The check keeps an already-disposed container from being disposed a second time.
        if (!container.isDisposed()) {
            container.dispose()
        }
        landscape.getContext().onContextChange.remove(::onLandscapeContextChange)
        super.doDetach()
    }

    /**
     * Both water effects read their skeletons from grandpa.zip and load independently of each
     * other.
     */
    fun startWaterEffects() {
        val path = "assets://landscape/village2/grandpa.zip"
        loadWaterPluh(path)
        loadWaterSplash(path)
    }

    /**
     * The stick also comes from grandpa.zip and is added hidden.
     */
    fun startStickEffect() {
        val path = "assets://landscape/village2/grandpa.zip"
        loadStick(path)
    }
}
