// Stand-in for the engine library's zip cache: zip loads run one at a time. A load registers
// itself; the next one gets a task that finishes, whatever the result, when that load has ended.
package rs.lib.mp.file

import rs.lib.mp.task.Task

object ZipCache {
    private var current: Task? = null

    fun register(task: Task) {
        current = task
    }

    fun getCachedTask(): Task? {
        val running = current?.takeIf { it.isRunning } ?: return null
        val wait = object : Task() {
            override fun doStart() {
                if (!running.isRunning) done()
            }
        }
        running.onFinishSignal.add { if (wait.isRunning) wait.done() }
        return wait
    }
}
