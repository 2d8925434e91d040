package script

/**
 * A script: started once, updated with each frame's time until it finishes, when its listener
 * is told. A script may launch a child script, which is updated with it until the child ends.
 */
open class Script {
    interface Listener {
        fun onScriptEnded(s: Script)
    }

    var scriptListener: Listener? = null
    var isStarted = false
        private set
    var finished = false
        private set
    private var child: Script? = null

    fun start() {
        isStarted = true
        doInit()
        onStart()
    }

    fun update(dt: Long) {
        // Nothing runs before start or after finish. The child updates after the parent's own
        // step.
        if (!isStarted || finished) return
        onUpdate(dt)
        child?.update(dt)
    }

    /** Ends the script and tells its listener. */
    fun finish() {
        if (finished) return
        finished = true
        // The child is cancelled, so its listener is not told.
        child?.cancel()
        // finished is already set here, so a finish() called from the listener returns at once.
        scriptListener?.onScriptEnded(this)
    }

    /** Ends the script without telling its listener. */
    fun cancel() {
        // Clearing the listener first is what keeps finish() from telling it.
        scriptListener = null
        finish()
    }

    /** Starts a child script in place of the current one, which is cancelled. */
    fun launch(script: Script, listener: Listener?) {
        child?.cancel()
        child = script
        script.scriptListener = object : Listener {
            override fun onScriptEnded(s: Script) {
                // The slot is cleared only if s is still the current child.
                if (child == s) child = null
                listener?.onScriptEnded(s)
            }
        }
        // The script is started after it becomes the child and has its listener, so a finish
        // during start clears it again.
        script.start()
    }

    fun getChild(): Script? = child

    protected open fun doInit() {}

    protected open fun onStart() {}

    protected open fun onUpdate(dt: Long) {}
}
