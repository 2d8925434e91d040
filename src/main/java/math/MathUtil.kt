/*
 * Clamps a float into min to max; when min exceeds max, min wins.
 */
package math

object MathUtil {
    fun clamp(value: Float, min: Float, max: Float): Float = Math.max(min, Math.min(max, value))
}
