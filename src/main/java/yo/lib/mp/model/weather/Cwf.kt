package yo.lib.mp.model.weather

/** Weather conditions: precipitation intensities in order, none, light, regular, heavy. */
object Cwf {
    /**
     * An unknown word has index -1 and so ranks below none ("").
     */
    private val intensities = listOf("", "light", "regular", "heavy")

    /** Above 0 when a is stronger than b. */
    fun compareIntensity(a: String, b: String): Int = intensities.indexOf(a).compareTo(intensities.indexOf(b))
}
