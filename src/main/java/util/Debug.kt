package util

import core.TimeConstants

/** The debug flag, TimeConstants.debug. */
val debug: Boolean
    get() = TimeConstants.debug
