// Stand-in for the GL state: records the capabilities enabled and the blend function; draws nothing.
package gl

object GlState {
    const val GL_BLEND = 0x0BE2
    const val GL_SRC_ALPHA = 0x0302
    const val GL_ONE_MINUS_SRC_ALPHA = 0x0303
    const val GL_TRIANGLES = 0x0004

    val enabled = HashSet<Int>()
    /** Draw calls made, and the triangles of the last one. */
    var drawCount = 0
    var lastTriangles = 0
    var blendFunc = Pair(0, 0)
        private set

    fun glEnable(cap: Int) {
        enabled.add(cap)
    }

    /**
     * Unlike GL, invalid enums are stored.
     */
    fun glBlendFunc(src: Int, dst: Int) {
        blendFunc = Pair(src, dst)
    }
}
