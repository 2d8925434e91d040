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
    private final ShaderManager shaderManager = new ShaderManager();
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
    public ShaderManager getShaderManager() { return shaderManager; }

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
        if (!disposed && stage != null) render(stage);
    }

    /** Renders the visible GL objects of the tree, each with its stage transform. */
    private void render(DisplayObject o) {
        if (!o.isVisible()) return;
        if (o instanceof GlDisplayObject) {
            Point origin = o.localToGlobal(new Point(0f, 0f));
            float[] m = new float[16];
            m[0] = o.getScaleX();
            m[5] = o.getScaleY();
            m[10] = 1f;
            m[15] = 1f;
            m[12] = origin.getX();
            m[13] = origin.getY();
            ((GlDisplayObject) o).render(m);
        }
        if (o instanceof DisplayObjectContainer) {
            for (DisplayObject c : new java.util.ArrayList<>(((DisplayObjectContainer) o).getChildren())) render(c);
        }
    }

    public void dispose() {
        disposed = true;
        threadController.dispose();
    }
}
