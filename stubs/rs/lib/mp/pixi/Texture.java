// Stand-in for the engine library's GL texture: an image's size and pixels, or a frame of another
// texture's; uploaded nowhere.
package rs.lib.mp.pixi;

public class Texture {
    private final int width, height;
    private final int[] pixels;
    private final Rectangle frame;
    private boolean disposed;

    public Texture(int width, int height) { this(width, height, new int[width * height]); }

    public Texture(int width, int height, int[] pixels) { this(width, height, pixels, new Rectangle(0f, 0f, width, height)); }

    public Texture(int width, int height, int[] pixels, Rectangle frame) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
        this.frame = frame;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int[] getPixels() { return pixels; }
    /** The part of the image that this texture shows. */
    public Rectangle getFrame() { return frame; }
    public boolean isDisposed() { return disposed; }
    public boolean isReady() { return !disposed; }
    public void bind(int unit) {}
    public void dispose() { disposed = true; }
}
