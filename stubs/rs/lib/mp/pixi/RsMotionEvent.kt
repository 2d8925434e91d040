// Stand-in for the engine library's motion event: a press or a release on a display object.
package rs.lib.mp.pixi

class RsMotionEvent(val action: Int) {
    fun isDown(): Boolean = action == DOWN

    fun isUp(): Boolean = action == UP

    companion object {
        const val DOWN = 0
        const val UP = 1
    }
}
