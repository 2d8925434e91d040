package chance

import kotlin.random.Random

/** Random numbers from a seed: the same seed gives the same numbers. */
class SeededRandom(seed: Int) {
    private val random = Random(seed)

    /**
     * until must be positive; the result runs from 0 to until - 1.
     */
    fun nextInt(until: Int): Int = random.nextInt(until)
}
