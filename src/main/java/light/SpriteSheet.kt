package light

import rs.lib.mp.pixi.Rectangle

/**
 * The frames of a light layer: each window light's id, place and size. Callers count each frame
 * before they add it; complete() closes the sheet, after which nothing may be added.
 */
class SpriteSheet(val capacity: Int) {
    var count = 0
    val ids = ArrayList<Int>()
    val frames = ArrayList<Rectangle>()
    var isComplete = false
        private set

    fun add(id: Int, x: Float, y: Float, width: Float, height: Float) {
        check(!isComplete) { "sheet is complete" }
        check(frames.size < capacity) { "sheet is full: $capacity" }
        ids.add(id)
        frames.add(Rectangle(x, y, width, height))
    }

    fun complete() {
        // complete() fails unless the caller's own count matches the frames added, so a missed or
        // doubled count shows up here.
        check(count == frames.size) { "counted $count, added ${frames.size}" }
        isComplete = true
    }
}
