// Stand-in for the engine library's task factory: builds the task that a ThreadTask runs.
package rs.lib.mp.task

interface TaskFactory {
    fun build(): Task
}
