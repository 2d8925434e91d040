package info

import app.window.debug.WindowHost

/** Gives a debug window its lines of information and a suffix for its status line. */
abstract class InfoProviderBase(val windowHost: WindowHost) {
    /**
     * Either method may return null, and callers must allow for it.
     */
    abstract fun getDeviceInfo(): String?

    abstract fun getStatusSuffix(): String?
}
