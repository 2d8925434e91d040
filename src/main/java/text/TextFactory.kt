/*
 * Makes text fields from a style's font name and size.
 */
package text

import rs.lib.mp.pixi.TextField

class TextStyle(val font: String, val size: Int)

object TextFactory {
    fun create(style: TextStyle): TextField = TextField(style.font, style.size)
}
