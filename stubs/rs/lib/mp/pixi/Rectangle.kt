// Stand-in for the engine library's rectangle.
package rs.lib.mp.pixi

data class Rectangle(var x: Float = 0f, var y: Float = 0f, var width: Float = 0f, var height: Float = 0f) {
    fun contains(px: Float, py: Float): Boolean = px >= x && py >= y && px < x + width && py < y + height
}
