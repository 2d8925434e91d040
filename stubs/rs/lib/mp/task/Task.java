// Stand-in for the engine library's asynchronous task: a small working replacement that starts,
// finishes, fails, is cancelled and retried, and tells its finish callback and signal.
package rs.lib.mp.task;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import rs.lib.mp.RsError;
import rs.lib.mp.event.Signal;

public class Task {
    public interface OnFinishCallback {
        void onFinish(TaskEvent event);
    }

    private String name;
    private OnFinishCallback onFinishCallback;
    private RsError error;
    private Object params;
    private boolean userCanRetryAfterError;
    private boolean started, running, finished, cancelled, disposed;
    public final Signal<TaskEvent> onFinishSignal = new Signal<>();
    GroupTask parent;
    boolean ignoredByParent;

    public String getName() { return name; }
    public void setName(String value) { name = value; }
    public OnFinishCallback getOnFinishCallback() { return onFinishCallback; }
    public void setOnFinishCallback(OnFinishCallback value) { onFinishCallback = value; }
    public void setOnFinishCallbackFun(Function1<? super TaskEvent, Unit> f) { onFinishCallback = f::invoke; }
    public RsError getError() { return error; }
    public void setError(RsError value) { error = value; }
    public Object getParams() { return params; }
    public void setParams(Object value) { params = value; }
    public boolean getUserCanRetryAfterError() { return userCanRetryAfterError; }
    public void setUserCanRetryAfterError(boolean value) { userCanRetryAfterError = value; }
    public boolean isStarted() { return started; }
    public boolean isRunning() { return running; }
    public boolean isFinished() { return finished; }
    public boolean isCancelled() { return cancelled; }
    public boolean isDisposed() { return disposed; }
    public boolean isSuccess() { return finished && !cancelled && error == null; }

    public void start() {
        if (started) throw new IllegalStateException("Task already started: " + this);
        started = true;
        running = true;
        doInit();
        if (running) doStart();
    }

    /** Ends the task successfully. */
    public void done() { finish(); }

    public void errorFinish(RsError e) {
        if (!running) return;
        error = e;
        finish();
    }

    public void cancel() {
        if (!running) return;
        cancelled = true;
        doCancel();
        finish();
    }

    /** Starts a task that ended with an error again, through doRetry. */
    public void retry(boolean isManual) {
        if (running || error == null) throw new IllegalStateException("Nothing to retry: " + this);
        finished = false;
        running = true;
        doRetry(isManual);
    }

    public void dispose() {
        if (disposed) return;
        disposed = true;
        doDispose();
    }

    protected void finish() {
        if (!running) return;
        running = false;
        finished = true;
        TaskEvent e = new TaskEvent(this);
        doFinish(e);
        afterFinish();
        if (onFinishCallback != null) onFinishCallback.onFinish(e);
        onFinishSignal.dispatch(e);
        if (parent != null) parent.childFinished(this);
    }

    void afterFinish() {}

    protected void doInit() {}

    protected void doStart() {}

    protected void doFinish(TaskEvent e) {}

    protected void doCancel() {}

    protected void doRetry(boolean isManual) { doStart(); }

    protected void doDispose() {}

    @Override
    public String toString() { return getClass().getSimpleName() + (name == null ? "" : " " + name); }
}
