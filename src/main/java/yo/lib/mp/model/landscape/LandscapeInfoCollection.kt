package yo.lib.mp.model.landscape

/** The main landscape infos, by id. */
object LandscapeInfoCollection {
    private val infos = HashMap<String, LandscapeInfo>()

    fun get(id: String): LandscapeInfo? = infos[id]

    fun put(info: LandscapeInfo) {
        infos[info.id] = info
    }
}
