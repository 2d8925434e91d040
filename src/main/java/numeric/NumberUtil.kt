package numeric

/**
 * normalize(15, 10, 20) is 0.5. Values outside the range fall below 0 or above 1.
 */
object NumberUtil {
    /** Where value lies between min and max: 0 at min, 1 at max. */
    fun normalize(value: Float, min: Float, max: Float): Float = (value - min) / (max - min)
}
