package v2

@Suppress("ClassName")
object h_2 {
    /** The ids as a list. */
    fun T(ids: Array<Int>): List<Int> = ids.toList()
}
