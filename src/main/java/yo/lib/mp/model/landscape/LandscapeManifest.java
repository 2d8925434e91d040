package yo.lib.mp.model.landscape;

import java.util.List;

/** A landscape's description: its name and its views, the first being the default one. */
public class LandscapeManifest {
    private final String name;
    private final List<LandscapeViewManifest> views;

    public LandscapeManifest(String name, List<LandscapeViewManifest> views) {
        this.name = name;
        this.views = views;
    }

    public String getName() { return name; }
    public List<LandscapeViewManifest> getViews() { return views; }
    /**
     * Throws IndexOutOfBoundsException when there are no views; getHorizonLevel checks for that
     * first.
     */
    public LandscapeViewManifest getDefaultView() { return views.get(0); }
    /** The default view's horizon level, -1 for none. */
    public int getHorizonLevel() { return views.isEmpty() ? -1 : getDefaultView().getHorizonLevel(); }

    /** Runs a change of the manifest. */
    public void modifySealed(Runnable change) { change.run(); }
}
