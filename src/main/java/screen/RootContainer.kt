package screen

import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.Quad
import yo.lib.mp.gl.landscape.core.LandscapeController
import yo.lib.mp.gl.landscape.core.LandscapeRenderer

/**
 * The app screen's root: the background, the landscape above it, then the HUD and the bottom bar.
 * Edit mode is set while an editor page works on the landscape.
 */
class RootContainer(private val width: Float, private val height: Float) : Container("root") {
    val background = Quad().apply {
        name = "background"
        setSize(width, height)
    }
    private val hud = Container("hud")
    /**
     * Placed 60 units above the bottom edge.
     */
    private val bottomBar = Container("bottomBar").apply { y = height - 60f }
    val padding = 10f
    private var landscapeRenderer: LandscapeRenderer? = null
    /**
     * The controller reads its height from this root.
     */
    private val landscapeController = LandscapeController(this)
    var editMode = 0
        private set

    /**
     * Add order is draw order: background, then HUD, then the bottom bar on top.
     */
    init {
        addChild(background)
        addChild(hud)
        addChild(bottomBar)
    }

    fun getWidth(): Float = width

    fun getHeight(): Float = height

    fun getHud(): Container = hud

    fun getBottomBar(): Container = bottomBar

    /**
     * Throws until setLandscapeRenderer gives a renderer. Setting null makes it throw again.
     */
    fun getLandscapeRenderer(): LandscapeRenderer = landscapeRenderer ?: throw IllegalStateException("no landscape")

    fun setLandscapeRenderer(value: LandscapeRenderer?) {
        landscapeRenderer = value
    }

    fun getLandscapeController(): LandscapeController = landscapeController

    /** Edit mode 0 is off. */
    fun setEditMode(on: Boolean, mode: Int = 1) {
        // Turning edit mode off always gives 0, whatever mode is passed.
        editMode = if (on) mode else 0
    }
}

class Screen(private val root: RootContainer) {
    fun getRoot(): RootContainer = root
}
