package chance

import kotlin.random.Random

/** Heads or tails, from a seed. */
class CoinFlip(seed: Int) {
    /**
     * The same seed always gives the same sequence of flips.
     */
    private val random = Random(seed)

    fun flip(): Boolean = random.nextBoolean()
}
