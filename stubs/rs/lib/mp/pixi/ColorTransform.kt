// Stand-in for the engine library's colour transform: red, green, blue and alpha multipliers,
// then their offsets.
package rs.lib.mp.pixi

class ColorTransform(val values: FloatArray = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)) {
    fun toArray(): FloatArray = values.copyOf()

    operator fun get(index: Int): Float = values[index]

    companion object {
        fun create(): ColorTransform = ColorTransform()
    }
}
