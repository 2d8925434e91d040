// Stand-in for the engine library's quad: a filled rectangle with a colour; draws nothing.
package rs.lib.mp.pixi

class Quad : DisplayObject() {
    private var color = 0
    private var width = 0f
    private var height = 0f

    fun getColor(): Int = color

    fun setColor(value: Int) {
        color = value
    }

    fun getWidth(): Float = width

    fun getHeight(): Float = height

    fun setSize(width: Float, height: Float) {
        this.width = width
        this.height = height
    }

    override fun describe(): String = super.describe() + " quad " + fmt(width) + "x" + fmt(height) + " color=#" + Integer.toHexString(color)
}
