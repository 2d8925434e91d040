package landscapecontext

/** Held while the landscape ignores the user's taps. */
class InputLock {
    /**
     * This is a single flag, not a count, so one setLocked(false) clears it however many callers
     * set it.
     */
    private var locked = false

    fun isLocked(): Boolean = locked

    fun setLocked(value: Boolean) {
        locked = value
    }
}
