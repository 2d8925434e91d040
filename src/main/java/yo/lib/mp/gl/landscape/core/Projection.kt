package yo.lib.mp.gl.landscape.core

/**
 * The landscape view's perspective: world x across, y down from the ground, z in depth. Things
 * at depth z are seen at scale focal / (focal + z), the ground line rising toward the horizon.
 */
class Projection(private val width: Float, private val height: Float) {
    /**
     * For a height of 600: horizon at 150, ground at z 0 at 700 (below the screen), and at z 400
     * the scale is 0.5, giving ground at 150 + 550 * 0.5 = 425.
     */
    private val focal = 400f
    private val horizonY = height * 0.25f
    private val nearGroundY = height * 7f / 6f

    fun getScale(z: Float): Float = focal / (focal + z)

    /**
     * unprojectZ is the inverse of this; at the horizon row its float division gives infinity.
     */
    private fun groundY(z: Float): Float = horizonY + (nearGroundY - horizonY) * getScale(z)

    /** The screen point of a world point, as (x, y). */
    fun project(p: geom.Vector3): geom.Vector2 {
        val s = getScale(p.z)
        return geom.Vector2(width / 2f + p.x * s, groundY(p.z) + p.y * s)
    }

    /** The depth of the ground seen at a screen y. */
    fun unprojectZ(screenY: Float): Float = focal * (nearGroundY - horizonY) / (screenY - horizonY) - focal

    fun unprojectX(screenX: Float, z: Float): Float = (screenX - width / 2f) / getScale(z)

    fun unprojectY(screenY: Float, z: Float): Float = (screenY - groundY(z)) / getScale(z)
}
