package log

import core.TimeConstants

object DebugConfig {
    /** The debug flag, TimeConstants.debug. */
    val enabled: Boolean
        get() = TimeConstants.debug
}
