package random

import kotlin.random.Random

/** A source of random numbers over a seeded or the default kotlin.random.Random. */
open class RandomSource(private val random: Random = Random.Default) {
    fun nextFloat(): Float = random.nextFloat()

    companion object {
        val shared = RandomSource()
    }
}
