// Stand-in for the engine library's circle shape: keeps its colour and radius; draws nothing.
package rs.lib.mp.pixi

class Circle : DisplayObject() {
    private var color = 0
    private var radius = 0f

    fun getColor(): Int = color

    fun setColor(value: Int) {
        color = value
    }

    fun getRadius(): Float = radius

    fun setRadius(value: Float) {
        radius = value
    }

    override fun describe(): String = super.describe() + " circle r=" + fmt(radius) + " color=#" + Integer.toHexString(color)
}
