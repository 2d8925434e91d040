package util

/** Directions: 1 is left, 2 is right. */
object DirectionUtil {
    fun invert(direction: Int): Int = if (direction == 2) 1 else 2

    fun opposite(direction: Int): Int = invert(direction)

    /** 1 for right, -1 for left. */
    fun sign(direction: Int): Int = if (direction == 2) 1 else -1
}
