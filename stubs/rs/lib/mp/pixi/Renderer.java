// Stand-in for the engine library's GL renderer. Nothing is drawn: it owns the stage, its thread
// controller and the screen size, and its frame loop runs the queued work and then tells the
// frame's listeners how much time has passed.
package rs.lib.mp.pixi;

import rs.lib.mp.event.Signal;
import rs.lib.mp.thread.ThreadController;

public class Renderer {
    private final ThreadController threadController = new ThreadController("renderer");
    private Stage stage;
    private float width, height;
    private boolean disposed;
    /** Dispatched once a frame with the frame's length in ms. */
    public final Signal<Long> onFrame = new Signal<>();

    public Renderer(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public ThreadController getThreadController() { return threadController; }
    public Stage getStage() { return stage; }
    void setStage(Stage value) { stage = value; }
    public float getWidth() { return width; }
    public float getHeight() { return height; }
    public boolean isDisposed() { return disposed; }

    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public void post(Runnable work) { threadController.post(work); }

    /** One frame: the queued work of every thread, then the frame's listeners. */
    public void frame(long ms) {
        ThreadController.Companion.runAll();
        if (!disposed) onFrame.dispatch(ms);
        ThreadController.Companion.runAll();
    }

    public void dispose() {
        disposed = true;
        threadController.dispose();
    }
}
