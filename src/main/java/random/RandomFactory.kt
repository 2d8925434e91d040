package random

import kotlin.random.Random

/** Random sources seeded from a number, such as the time. */
object RandomFactory {
    /**
     * The same seed always gives the same sequence.
     */
    fun create(seed: Long): RandomSource = RandomSource(Random(seed))
}
