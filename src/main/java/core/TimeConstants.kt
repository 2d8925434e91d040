package core

object TimeConstants {
    /** The debug flag: extra checks and debug log lines. */
    @JvmField
    var debug = false

    /** How fast animations run against the clock. */
    @JvmField
    var timeScale = 1f
}
