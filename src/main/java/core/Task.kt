package core

/** A job that a ThreadWorker runs. */
class Task(private val job: () -> Unit) {
    /**
     * Runs the job on the calling thread, and any exception it throws reaches the caller.
     */
    fun run() = job()
}
