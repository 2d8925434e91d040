// Stand-in for the engine library's task event: names the task that finished.
package rs.lib.mp.task;

public class TaskEvent {
    private final Task task;

    public TaskEvent(Task task) { this.task = task; }

    public Task getTask() { return task; }
}
