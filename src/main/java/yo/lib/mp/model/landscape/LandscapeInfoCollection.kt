package yo.lib.mp.model.landscape

/** The main landscape infos, by id; asking for an unknown id adds an empty info. */
object LandscapeInfoCollection {
    private val infos = HashMap<String, LandscapeInfo>()

    /**
     * Never returns null; every id asked for stays in the map afterwards.
     */
    fun get(id: String): LandscapeInfo = infos.getOrPut(id) { LandscapeInfo(id) }
}
