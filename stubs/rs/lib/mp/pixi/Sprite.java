// Stand-in for the engine library's sprite: shows a texture (or a frame of it); draws nothing.
package rs.lib.mp.pixi;

public class Sprite extends DisplayObject {
    private final Texture texture;
    private final Rectangle frame;
    /** How the sprite is blended: 0 normal, 1 additive. */
    private int mode;

    public Sprite(Texture texture) { this(texture, texture == null ? null : texture.getFrame()); }

    public Sprite(Texture texture, Rectangle frame) {
        this.texture = texture;
        this.frame = frame;
    }

    public Texture getTexture() { return texture; }
    public Rectangle getFrame() { return frame; }
    public int getMode() { return mode; }
    public void setMode(int value) { mode = value; }
    public float getWidth() { return frame == null ? 0f : frame.getWidth() * getScaleX(); }
    public float getHeight() { return frame == null ? 0f : frame.getHeight() * getScaleY(); }
}
