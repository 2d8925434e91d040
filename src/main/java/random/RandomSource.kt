package random

import kotlin.random.Random

/** A source of random numbers over a seeded or the default kotlin.random.Random. */
open class RandomSource(private val random: Random = Random.Default) {
    fun nextFloat(): Float = random.nextFloat()

    /**
     * The result lies from 0 up to until, excluded. until must be positive.
     */
    fun nextInt(until: Int): Int = random.nextInt(until)

    /**
     * from is included and until is excluded. until must be greater than from.
     */
    fun nextInt(from: Int, until: Int): Int = random.nextInt(from, until)

    fun nextBoolean(): Boolean = random.nextBoolean()

    companion object {
        val shared = RandomSource()

        fun nextInt(from: Int, until: Int): Int = shared.nextInt(from, until)
    }
}
