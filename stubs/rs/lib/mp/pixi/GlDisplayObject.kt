// Stand-in for the engine library's GL display object: the renderer's frame calls render(),
// which runs doInit() once and then doRender() with the object's transform; nothing is drawn.
package rs.lib.mp.pixi

abstract class GlDisplayObject : DisplayObject() {
    var shader: Shader? = null
    private var enabled = true
    private var glInitialized = false

    val renderer: Renderer
        get() = stage?.renderer ?: throw IllegalStateException("not on stage")

    open fun isEnabled(): Boolean = enabled

    open fun setEnabled(value: Boolean) {
        enabled = value
    }

    fun isGlInitialized(): Boolean = glInitialized

    fun render(transform: FloatArray) {
        if (!glInitialized) {
            glInitialized = true
            doInit()
        }
        doRender(transform)
    }

    protected open fun doInit() {}

    protected abstract fun doRender(transform: FloatArray)
}
