package util

/** Directions: 1 is left, 2 is right. */
object DirectionUtil {
    /**
     * Any value other than 2 counts as left, so its opposite is 2.
     */
    fun opposite(direction: Int): Int = if (direction == 2) 1 else 2

    /** 1 for right, -1 for left. */
    fun sign(direction: Int): Int = if (direction == 2) 1 else -1
}
