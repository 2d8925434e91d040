package app

/** The app's UI settings: the scale of its controls. */
class UiManager {
    /**
     * Starts at 1; setScale accepts any value without checking it.
     */
    private var scale = 1f

    fun getScale(): Float = scale

    fun setScale(value: Float) {
        scale = value
    }
}
