// Stand-in for a GL mesh: records what it was asked to draw, here and in GlState; draws nothing.
package gl

class Mesh {
    val attributeSizes = ArrayList<Int>()
    var drawCount = 0
        private set
    var lastVertices: FloatArray? = null
        private set
    var lastIndices: ShortArray? = null
        private set
    var isDisposed = false
        private set

    fun draw(vertices: FloatArray, indices: ShortArray, mode: Int) {
        drawCount++
        lastVertices = vertices
        lastIndices = indices
        GlState.drawCount++
        GlState.lastTriangles = indices.size / 3
    }

    fun dispose() {
        isDisposed = true
    }
}
