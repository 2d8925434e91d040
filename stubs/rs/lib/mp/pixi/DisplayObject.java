// Stand-in for the engine library's display object. The renderer is not rebuilt: this keeps the
// tree's state (name, parent, visibility, alpha, position, scale, pivot, colour transform, hit
// area) and converts between local and global coordinates; it draws nothing.
package rs.lib.mp.pixi;

import rs.lib.mp.event.Signal;

public class DisplayObject {
    private String name;
    DisplayObjectContainer parent;
    private boolean visible = true;
    private float alpha = 1f, x, y, scaleX = 1f, scaleY = 1f, pivotX, pivotY, rotation;
    private float[] colorTransform;
    private boolean interactive, disposed;
    private Rectangle hitRect;
    public final Signal<RsMotionEvent> onMotion = new Signal<>();

    public String getName() { return name; }
    public void setName(String value) { name = value; }
    public DisplayObjectContainer getParent() { return parent; }
    public boolean isVisible() { return visible; }
    public boolean getVisible() { return visible; }
    public void setVisible(boolean value) { visible = value; }
    public float getAlpha() { return alpha; }
    public void setAlpha(float value) { alpha = value; }
    public float getX() { return x; }
    public void setX(float value) { x = value; }
    public float getY() { return y; }
    public void setY(float value) { y = value; }
    public float getScaleX() { return scaleX; }
    public void setScaleX(float value) { scaleX = value; }
    public float getScaleY() { return scaleY; }
    public void setScaleY(float value) { scaleY = value; }
    public void setScale(float value) { scaleX = value; scaleY = value; }
    public float getPivotX() { return pivotX; }
    public void setPivotX(float value) { pivotX = value; }
    public float getPivotY() { return pivotY; }
    public void setPivotY(float value) { pivotY = value; }
    public float getRotation() { return rotation; }
    public void setRotation(float value) { rotation = value; }
    public boolean isInteractive() { return interactive; }
    public void setInteractive(boolean value) { interactive = value; }
    public Rectangle getHitRect() { return hitRect; }
    public void setHitRect(Rectangle value) { hitRect = value; }
    public boolean isDisposed() { return disposed; }
    public DisplayObject getDisplayObject() { return this; }

    public void setPosition(float x, float y) { this.x = x; this.y = y; }

    /** The 8 numbers of the colour transform (r, g, b, a multipliers, then offsets), or null. */
    public float[] getColorTransform() { return colorTransform; }
    public void setColorTransform(float[] value) { colorTransform = value; }

    public float[] requestColorTransform() {
        if (colorTransform == null) colorTransform = ColorTransform.Companion.create().toArray();
        return colorTransform;
    }

    public void applyColorTransform() {}

    public Stage getStage() {
        DisplayObject o = this;
        while (o.parent != null) o = o.parent;
        return o instanceof Stage ? (Stage) o : null;
    }

    /** localToGlobal into out, which it returns. */
    public Point localToGlobal(Point p, Point out) {
        out.set(localToGlobal(p));
        return out;
    }

    /** Maps a point of this object's space to the stage's. */
    public Point localToGlobal(Point p) {
        float px = p.getX(), py = p.getY();
        // Each ancestor maps the point by its pivot, scale and position only, and rotation is
        // never applied, unlike the engine library, whose transforms also rotate; a rotated object
        // or parent gives other coordinates there.
        for (DisplayObject o = this; o != null; o = o.parent) {
            px = o.x + (px - o.pivotX) * o.scaleX;
            py = o.y + (py - o.pivotY) * o.scaleY;
        }
        return new Point(px, py);
    }

    /** globalToLocal into out, which it returns. */
    public Point globalToLocal(Point p, Point out) {
        out.set(globalToLocal(p));
        return out;
    }

    public Point globalToLocal(Point p) {
        float px = p.getX(), py = p.getY();
        java.util.ArrayList<DisplayObject> chain = new java.util.ArrayList<>();
        for (DisplayObject o = this; o != null; o = o.parent) chain.add(0, o);
        for (DisplayObject o : chain) {
            // The inverse walks from the root down and likewise leaves rotation out, unlike the
            // engine library.
            px = (px - o.x) / o.scaleX + o.pivotX;
            py = (py - o.y) / o.scaleY + o.pivotY;
        }
        return new Point(px, py);
    }

    public final void dispose() {
        if (disposed) return;
        disposed = true;
        doDispose();
    }

    protected void doDispose() {}

    /** Tells this object and what it holds that they came onto the stage or left it. */
    void notifyStage(boolean added) {
        if (added) onAddedToStage();
        else onRemovedFromStage();
        if (this instanceof DisplayObjectContainer) {
            for (DisplayObject c : new java.util.ArrayList<>(((DisplayObjectContainer) this).getChildren())) c.notifyStage(added);
        }
    }

    protected void onAddedToStage() {}

    protected void onRemovedFromStage() {}

    /** One line of the screen listing that `show` prints. */
    public String describe() {
        StringBuilder b = new StringBuilder(getClass().getSimpleName());
        b.append(" \"").append(name == null ? "" : name).append("\"");
        if (!visible) b.append(" hidden");
        if (alpha != 1f) b.append(" alpha=").append(fmt(alpha));
        b.append(" at ").append(fmt(x)).append(",").append(fmt(y));
        if (scaleX != 1f || scaleY != 1f) b.append(" scale=").append(fmt(scaleX)).append(",").append(fmt(scaleY));
        if (colorTransform != null) {
            b.append(" tint=");
            for (int i = 0; i < 8; i++) b.append(i == 0 ? "" : ",").append(fmt(colorTransform[i]));
        }
        return b.toString();
    }

    protected static String fmt(float v) {
        return v == Math.round(v) ? String.valueOf(Math.round(v)) : String.format(java.util.Locale.ROOT, "%.2f", v);
    }
}
