package util

import core.TimeConstants

/** The debug flag, TimeConstants.debug. */
val debug: Boolean
    get() = TimeConstants.debug

object Debug {
    /** The debug flag, TimeConstants.debug. */
    val enabled: Boolean
        get() = TimeConstants.debug
}
