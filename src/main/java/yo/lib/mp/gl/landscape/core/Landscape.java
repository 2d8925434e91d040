/*
 * Holds a landscape's parts and drives them through their life. setup stores the context and info
 * and builds the view from the first view manifest. attach and detach subscribe to context changes
 * and pass each change on to the parts. dispose takes down the parts and the view. Flags make
 * repeated attach, detach and dispose calls do nothing.
 */
package yo.lib.mp.gl.landscape.core;

import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import landscapecontext.LandscapeContext;
import landscapecontext.LandscapeContextDelta;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.pixi.Renderer;
import rs.lib.mp.task.GroupTask;
import rs.lib.mp.task.Task;
import rs.lib.mp.thread.ThreadController;
import yo.lib.mp.model.landscape.LandscapeInfo;

/**
 * A landscape: its parts, set up with the landscape context and info, shown through its view.
 * The init task runs the parts' preload tasks; attach then attaches the parts in order.
 */
public class Landscape {
    private final List<LandscapePart> parts = new ArrayList<>();
    private LandscapeContext context;
    private LandscapeInfo info;
    private LandscapeView view;
    private GroupTask initTask;
    private boolean attached, disposed;
    /**
     * Loops over a copy of the parts list, so a part added during a change call does not disturb
     * the loop; the event data is cast to a LandscapeContextDelta.
     */
    private final Function1<DeltaEvent, Unit> contextListener = e -> {
        LandscapeContextDelta delta = (LandscapeContextDelta) e.getData();
        for (LandscapePart part : new ArrayList<>(parts)) part.landscapeContextChange(delta);
        return Unit.INSTANCE;
    };

    /**
     * Sets the part's back link before listing it, so the part's getters for view, context and
     * renderer reach this landscape.
     */
    public void addPart(LandscapePart part) {
        part.setLandscape(this);
        parts.add(part);
    }

    public List<LandscapePart> getParts() { return parts; }
    public LandscapeContext getContext() { return context; }
    public LandscapeInfo getInfo() { return info; }
    public LandscapeView getView() { return view; }
    public Renderer getRenderer() { return context.getRenderer(); }
    public ThreadController getThreadController() { return context.getRenderer().getThreadController(); }
    public boolean isAttached() { return attached; }

    /** The routes that the landscape's actors walk, where it has them. */
    public route.RouteFinder getRouteFinder() { return null; }
    public boolean isDisposed() { return disposed; }

    /**
     * Must run before getInitTask, attach or getView, which read info, context and view. The info
     * needs at least one view manifest, since get(0) throws on an empty list.
     */
    public void setup(LandscapeContext context, LandscapeInfo info) {
        this.context = context;
        this.info = info;
        view = createView(info.getViews().get(0));
        doSetup();
    }

    protected LandscapeView createView(yo.lib.mp.model.landscape.LandscapeViewManifest manifest) {
        return new LandscapeView(this, manifest);
    }

    public yo.lib.mp.model.landscape.LandscapeManifest getManifest() { return info.getManifest(); }

    protected void doSetup() {}

    /** The parts' preload tasks in one group, made once. */
    public Task getInitTask() {
        if (initTask == null) {
            initTask = new GroupTask();
            initTask.setName("Landscape init, " + info.getId());
            for (LandscapePart part : parts) {
                Task task = part.createPreloadTask();
                if (task != null) initTask.add(task);
            }
        }
        return initTask;
    }

    public void attach() {
        if (attached) return;
        attached = true;
        context.onContextChange.add(contextListener);
        for (LandscapePart part : parts) part.attach();
    }

    /**
     * Unsubscribes first, so no context change reaches the parts while they detach.
     */
    public void detach() {
        if (!attached) return;
        context.onContextChange.remove(contextListener);
        for (LandscapePart part : parts) part.detach();
        attached = false;
    }

    /**
     * Detaches before cancelling a running init task, then disposes the parts and, last, the
     * view's container.
     */
    public void dispose() {
        if (disposed) return;
        disposed = true;
        detach();
        if (initTask != null && initTask.isRunning()) initTask.cancel();
        for (LandscapePart part : parts) part.dispose();
        if (view != null) view.getContainer().dispose();
    }
}
