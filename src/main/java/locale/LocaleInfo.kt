package locale

/**
 * One value for the whole app. It is false until something sets it.
 */
object LocaleInfo {
    /** Whether the user's language is written right to left. */
    var isRtl = false
}
