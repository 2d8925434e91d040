package light

/** Hands out frame ids, one higher each time. */
object FrameIds {
    private var last = 0

    /**
     * Ids start at 1, so 0 never comes up as an id.
     */
    fun next(): Int = ++last
}
