// Stand-in for the engine library's motion event: a press, release, move or cancel of a pointer
// at a screen point, on a display object.
package rs.lib.mp.pixi

class RsMotionEvent(private val type: Int, private val x: Float = 0f, private val y: Float = 0f, private val pressed: Boolean = type == DOWN) {
    /** Set by a listener that has handled the event. */
    var consumed = false

    fun getType(): Int = type

    fun getX(): Float = x

    fun getY(): Float = y

    fun isDown(): Boolean = type == DOWN

    fun isUp(): Boolean = type == UP

    fun isMove(): Boolean = type == MOVE

    /** Whether the pointer is pressed. */
    fun isPressed(): Boolean = pressed

    companion object {
        const val DOWN = 0
        const val UP = 1
        const val MOVE = 2
        const val CANCEL = 3
    }
}
