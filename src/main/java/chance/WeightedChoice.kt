package chance

import kotlin.random.Random

/** Picks one of the values at random, each as likely as its weight. */
class WeightedChoice<T>(private val items: List<Pair<Float, T>>) {
    constructor(items: Array<out Pair<Float, T>>) : this(items.toList())

    constructor(first: Pair<Float, T>, vararg rest: Pair<Float, T>) : this(listOf(first) + rest)

    fun select(): T {
        // r falls in [0, total). With weights 1 and 3, r = 2.5 picks the second item.
        var r = Random.nextFloat() * items.sumOf { it.first.toDouble() }.toFloat()
        for (item in items) {
            r -= item.first
            if (r < 0f) return item.second
        }
        // Reached only through float rounding. Throws on an empty list.
        return items.last().second
    }
}
