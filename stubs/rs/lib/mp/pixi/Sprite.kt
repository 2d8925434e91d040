// Stand-in for the engine library's sprite: a frame of a texture. Draws nothing.
package rs.lib.mp.pixi

open class Sprite(val texture: Texture?, val frame: Rectangle? = null) : DisplayObject()
