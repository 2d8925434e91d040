// Stand-in for the engine library's point.
package rs.lib.mp.pixi

data class Point(var x: Float = 0f, var y: Float = 0f) {
    fun set(p: Point) {
        x = p.x
        y = p.y
    }
}
