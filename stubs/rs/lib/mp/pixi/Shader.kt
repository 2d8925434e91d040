// Stand-in for a GL shader program and the renderer's shader manager: records the uniforms set;
// compiles and draws nothing.
package rs.lib.mp.pixi

class Shader(val path: String, val defines: Set<String>) {
    val uniforms = HashMap<String, FloatArray>()

    fun use() {}

    fun uniform1f(name: String, value: Float) {
        uniforms[name] = floatArrayOf(value)
    }

    fun uniform4fv(name: String, values: FloatArray, count: Int) {
        uniforms[name] = values.copyOf(4 * count)
    }

    fun uniformMatrix4fv(name: String, values: FloatArray, count: Int) {
        uniforms[name] = values.copyOf(16 * count)
    }
}

class ShaderManager {
    private val shaders = HashMap<String, Shader>()

    fun getShader(renderer: Renderer, path: String, defines: Set<String>): Shader =
        shaders.getOrPut(path + defines) { Shader(path, defines) }
}
