package app.spine.script

import route.RouteFinder
import rs.lib.mp.pixi.Circle
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.TextField

/**
 * The village landscape: its actor layer is the animals part, whose container holds the
 * creatures, the door and the buttons; the actors walk the village's route.
 */
class VillageLandscape2 : ScriptLandscape() {
    private val animals = VillageAnimalsPart("village")
    /**
     * The route is loaded when the landscape is constructed.
     */
    private val routeFinder = RouteFinder.load("landscape/village2/route.txt")

    init {
        // Added in init, so the part exists before doSetup puts the buttons into its container.
        addPart(animals)
    }

    /** Placeholder art for the scene's buttons: a coloured disc with its word each. */
    override fun doSetup() {
        val buttons = Container("buttons")
        // The colours match the words by index; a ninth word would run past the eight colours.
        val colors = listOf(0xC0392B, 0x2980B9, 0x8E6E3B, 0xD35400, 0x7F8C8D, 0x27AE60, 0x8E44AD, 0x16A085)
        for ((i, word) in listOf("house", "fish", "dog", "dog_play", "horse", "workout", "yoga", "swim").withIndex()) {
            val button = Container(word)
            // Buttons are 90 apart starting at x 40, so they sit at 40, 130, up to 670.
            button.setPosition(40f + i * 90f, 40f)
            button.addChild(Circle().apply {
                setColor(colors[i])
                setRadius(30f)
            })
            button.addChild(TextField("sans-serif", 14).apply { setText(word) })
            buttons.addChild(button)
        }
        animals.container.addChild(buttons)
    }

    /**
     * Each call returns a new scene over the same container.
     */
    override fun getSpineScene(): SpineScene = SpineScene(animals.container)

    override fun getRouteFinder(): RouteFinder = routeFinder

    fun getActorLayer(): VillageAnimalsPart = animals

    fun isHoliday(): Boolean = context.calendar.isHoliday()
}
