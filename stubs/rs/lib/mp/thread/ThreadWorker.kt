// Stand-in for the engine library's thread worker: runs its job on its own thread controller,
// once for any number of schedule() calls before it runs.
package rs.lib.mp.thread

import core.Task

class ThreadWorker(private val task: Task, name: String) {
    val thread = ThreadController(name)
    private var scheduled = false

    fun schedule() {
        if (scheduled) return
        scheduled = true
        thread.post {
            if (scheduled) {
                scheduled = false
                task.run()
            }
        }
    }

    fun cancel() {
        scheduled = false
    }

    fun dispose() {
        thread.dispose()
    }
}
