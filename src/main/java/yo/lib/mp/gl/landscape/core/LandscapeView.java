/*
 * Ties a landscape to its root container named "landscape" and to a Projection sized from the view
 * manifest. setTransform scales and pans that container. setPlaying passes a change of play state
 * to every part of the landscape.
 */
package yo.lib.mp.gl.landscape.core;

import landscapecontext.LandscapeContext;
import rs.lib.mp.pixi.Container;
import rs.lib.mp.pixi.Renderer;
import yo.lib.mp.model.landscape.LandscapeViewManifest;

/** A view of a landscape: its root container, size and vector scale, and whether it plays. */
public class LandscapeView {
    private final Landscape landscape;
    private final LandscapeViewManifest manifest;
    private final Container container = new Container("landscape");
    private final Projection projection;
    /**
     * False at first; a part starts playing on attach only once this is true.
     */
    private boolean playing;

    public LandscapeView(Landscape landscape, LandscapeViewManifest manifest) {
        this.landscape = landscape;
        this.manifest = manifest;
        projection = new Projection(manifest.getWidth(), manifest.getHeight());
    }

    public Projection getProjection() { return projection; }

    /** Places the view's container on the screen. */
    public void setTransform(yo.lib.mp.model.landscape.LandscapeTransform t) {
        container.setScale(t.getScale());
        container.setPosition(t.getPan().getX(), t.getPan().getY());
    }

    public Landscape getLandscape() { return landscape; }
    public LandscapeViewManifest getManifest() { return manifest; }
    public LandscapeContext getContext() { return landscape.getContext(); }
    public Renderer getRenderer() { return landscape.getRenderer(); }
    public Container getContainer() { return container; }
    public float getVectorScale() { return manifest.getVectorScale(); }
    /**
     * Casting truncates the manifest's float size toward zero, so 1920.7 gives 1920.
     */
    public int getLandscapeWidth() { return (int) manifest.getWidth(); }
    public int getLandscapeHeight() { return (int) manifest.getHeight(); }
    public boolean isPlaying() { return playing; }

    /** Plays or pauses the landscape's parts. */
    public void setPlaying(boolean value) {
        // Returns early when the value is unchanged, so parts get setPlay only on a real change.
        if (playing == value) return;
        playing = value;
        for (LandscapePart part : landscape.getParts()) part.setPlay(value);
    }
}
