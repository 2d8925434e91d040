/*
 * A landscape renderer for photo landscapes, whose getContent returns its landscape.
 */
package photo

import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeRenderer

/** Shows a photo landscape. */
class PhotoLandscapeRenderer(landscape: Landscape) : LandscapeRenderer(landscape) {
    fun getContent(): Landscape = landscape
}
