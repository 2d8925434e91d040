/*
 * Returns one list element at a random index; an empty list throws.
 */
package collection

import random.RandomSource

object ListUtils {
    fun <T> randomElement(list: List<T>, random: RandomSource): T = list[random.nextInt(list.size)]
}
