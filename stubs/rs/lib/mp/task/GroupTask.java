// Stand-in for the engine library's group task: runs the tasks added to it, also those added
// while it runs, and finishes when all have finished; a child's error or cancel ends the group.
package rs.lib.mp.task;

import java.util.ArrayList;
import java.util.List;

public class GroupTask extends Task {
    private final List<Task> children = new ArrayList<>();
    private boolean starting, childrenStarted;

    public void add(Task task) { add(task, false); }

    /** With ignoreError, a child's error does not end the group with that error. */
    public void add(Task task, boolean ignoreError) {
        task.parent = this;
        task.ignoredByParent = ignoreError;
        children.add(task);
        if (isRunning() && childrenStarted && !starting && !task.isStarted()) task.start();
    }

    public List<Task> getChildren() { return children; }

    @Override
    protected void doStart() {
        childrenStarted = true;
        starting = true;
        for (int i = 0; i < children.size() && isRunning(); i++) {
            if (!children.get(i).isStarted()) children.get(i).start();
        }
        starting = false;
        checkDone();
    }

    void childFinished(Task child) {
        if (!isRunning() || child.parent != this) return;
        if (child.getError() != null && !child.ignoredByParent) {
            errorFinish(child.getError());
        } else if (child.isCancelled() && !child.ignoredByParent) {
            cancel();
        } else if (!starting) {
            checkDone();
        }
    }

    private void checkDone() {
        if (!isRunning()) return;
        for (Task child : children) {
            if (!child.isFinished()) return;
        }
        done();
    }

    /** Children that still run when the group ends are cancelled. */
    @Override
    void afterFinish() {
        for (Task child : new ArrayList<>(children)) {
            child.parent = null;
            if (child.isRunning()) child.cancel();
        }
        children.clear();
    }

    @Override
    protected void doRetry(boolean isManual) { doStart(); }
}
