package app.page

import rs.lib.mp.event.Signal

/**
 * start throws if already running. isRunning is set before onStart, so code run from onStart sees
 * the page as running.
 */
abstract class Page {
    lateinit var host: PageHost
    private val stopEvent = Signal<Any?>()
    private val finishEvent = Signal<Any?>()

    var isRunning: Boolean = false
        private set

    var isEnabled: Boolean = true

    fun start() {
        if (isRunning) {
            throw Error("Already running")
        }
        isRunning = true
        onStart()
    }

    protected abstract fun onStop()

    protected abstract fun onStart()

    /**
     * Can stop Page
     */
    fun stop() {
        if (!isRunning) {
            throw Error("Not running")
        }
        // onStop runs while isRunning is still true. stopEvent listeners then see it false.
        onStop()
        isRunning = false
        stopEvent.dispatch(null)
    }

    fun finish() {
        // Throws like stop if the page is not running. The finish event fires only after the page
        // has stopped.
        stop()
        finishEvent.dispatch(null)
    }

    fun getFinishEvent() = finishEvent

}
