// Stand-in for the engine library's thread controller: it belongs to the thread that made it and
// queues work that the frame loop runs (runQueue), in order, also work posted while it runs.
package rs.lib.mp.thread

class ThreadController(val name: String) {
    private val thread = Thread.currentThread()
    private val queue = ArrayDeque<Runnable>()
    var isDisposed = false
        private set

    init {
        all.add(this)
    }

    fun post(work: Runnable) {
        if (!isDisposed) queue.addLast(work)
    }

    fun checkThread() {
        check(Thread.currentThread() == thread) { "$name is called from another thread" }
    }

    fun assertThread() = checkThread()

    /** Runs the queued work; returns how many items ran. */
    fun runQueue(): Int {
        var count = 0
        while (queue.isNotEmpty()) {
            queue.removeFirst().run()
            count++
        }
        return count
    }

    fun dispose() {
        isDisposed = true
        queue.clear()
        all.remove(this)
    }

    companion object {
        val all = mutableListOf<ThreadController>()

        /** Runs the queues of all controllers until none has work left. */
        fun runAll() {
            while (all.toList().sumOf { it.runQueue() } > 0) {
            }
        }
    }
}
