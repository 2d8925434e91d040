package yo.lib.mp.model.landscape;

import java.util.Collections;
import java.util.List;
import rs.lib.mp.event.Signal;
import rs.lib.mp.task.Task;

/** What the app knows of a landscape by its id: its manifest and views; changes go out on onChange. */
public class LandscapeInfo {
    private final String id;
    /**
     * Starts with an empty manifest rather than null, so getViews() works before any manifest is
     * set.
     */
    private LandscapeManifest manifest = new LandscapeManifest("", Collections.emptyList());
    private boolean reloadPending;
    private LandscapeInfoDelta delta;
    public final Signal<LandscapeInfoDelta> onChange = new Signal<>();

    public LandscapeInfo(String id) { this.id = id; }

    public String getId() { return id; }
    public LandscapeManifest getManifest() { return manifest; }
    public void setManifest(LandscapeManifest value) { manifest = value; }
    public List<LandscapeViewManifest> getViews() { return manifest.getViews(); }
    /** Set when the landscape is to be built anew the next time it opens. */
    public boolean isReloadPending() { return reloadPending; }
    public void setReloadPending(boolean value) { reloadPending = value; }

    /** The change being gathered, to go out with apply(). */
    public LandscapeInfoDelta requestDelta() {
        // Changes requested before apply() gather in one delta, so several requests produce a
        // single onChange.
        if (delta == null) delta = new LandscapeInfoDelta();
        return delta;
    }

    public void apply() {
        LandscapeInfoDelta d = delta;
        // Cleared before dispatch, so a listener that requests a delta starts a new one instead of
        // editing the one being sent.
        delta = null;
        // With nothing requested, apply() sends nothing.
        if (d != null) onChange.dispatch(d);
    }

    /** A task that takes the manifest from the main info of this id. */
    public Task syncToMainInfo() {
        return new Task() {
            @Override
            protected void doStart() {
                // The id is looked up when the task starts, not when it is made; an unknown id
                // adds an empty info and copies its empty manifest.
                manifest = LandscapeInfoCollection.INSTANCE.get(id).getManifest();
                done();
            }
        };
    }

    public static class LandscapeInfoDelta {
        private boolean manifest;

        public boolean getManifest() { return manifest; }
        public void setManifest(boolean value) { manifest = value; }
    }
}
