/*
 * Plain data for one landscape view; only the horizon level can change after construction.
 */
package yo.lib.mp.model.landscape;

/** A landscape view's description: its id, size, vector scale and horizon level (-1 for none). */
public class LandscapeViewManifest {
    private final String id;
    private final float width, height, vectorScale;
    /**
     * Starts at -1, the same value LandscapeManifest.getHorizonLevel returns when there are no
     * views.
     */
    private int horizonLevel = -1;

    /**
     * Uses a vector scale of 1 when none is given.
     */
    public LandscapeViewManifest(String id, float width, float height) { this(id, width, height, 1f); }

    public LandscapeViewManifest(String id, float width, float height, float vectorScale) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.vectorScale = vectorScale;
    }

    public String getId() { return id; }
    public float getWidth() { return width; }
    public float getHeight() { return height; }
    public float getVectorScale() { return vectorScale; }
    public int getHorizonLevel() { return horizonLevel; }
    public void setHorizonLevel(int value) { horizonLevel = value; }
}
