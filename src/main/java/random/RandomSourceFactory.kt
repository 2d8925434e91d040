package random

/** Random sources seeded from a number, such as the time. */
object RandomSourceFactory {
    /**
     * Same as RandomFactory.create, so equal seeds repeat their sequence.
     */
    fun create(seed: Long): RandomSource = RandomFactory.create(seed)
}
