// Stand-in for the engine library's thread task: builds its inner task on another thread
// controller, runs it there and finishes, with the inner task's result, on the thread it started on.
package rs.lib.mp.task;

import kotlin.Unit;
import rs.lib.mp.thread.ThreadController;

public class ThreadTask extends Task {
    private final ThreadController thread;
    private final TaskFactory factory;
    private Task innerTask;

    public ThreadTask(ThreadController thread, TaskFactory factory) {
        this.thread = thread;
        this.factory = factory;
    }

    public Task innerTask() { return innerTask; }

    @Override
    protected void doStart() {
        thread.post(() -> {
            if (!isRunning()) return;
            Task task = factory.build();
            innerTask = task;
            task.onFinishSignal.add(e -> {
                if (!isRunning()) return Unit.INSTANCE;
                if (task.isCancelled()) cancel();
                else if (task.getError() != null) errorFinish(task.getError());
                else done();
                return Unit.INSTANCE;
            });
            task.start();
        });
    }

    @Override
    protected void doCancel() {
        Task task = innerTask;
        if (task != null && task.isRunning()) thread.post(task::cancel);
    }
}
