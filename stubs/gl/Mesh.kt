// Stand-in for a GL mesh: records what it is asked to draw in GlState; draws nothing.
package gl

class Mesh {
    val attributeSizes = ArrayList<Int>()

    fun draw(vertices: FloatArray, indices: ShortArray, mode: Int) {
        GlState.drawCount++
        GlState.lastTriangles = indices.size / 3
    }

    fun dispose() {}
}
