// Stand-in for the engine library's display container: holds children in order, finds them by
// name, and disposes them with itself. Draws nothing.
package rs.lib.mp.pixi;

import java.util.ArrayList;
import java.util.List;

public class DisplayObjectContainer extends DisplayObject {
    private final ArrayList<DisplayObject> children = new ArrayList<>();

    public List<DisplayObject> getChildren() { return children; }

    public int getNumChildren() { return children.size(); }

    public DisplayObject addChild(DisplayObject child) {
        return addChildAt(child, children.size());
    }

    public DisplayObject addChildAt(DisplayObject child, int index) {
        if (child.parent != null) child.parent.removeChild(child);
        children.add(Math.min(index, children.size()), child);
        child.parent = this;
        if (getStage() != null) child.notifyStage(true);
        return child;
    }

    public void removeChild(DisplayObject child) {
        if (child.parent != this) throw new IllegalArgumentException("Not a child: " + child.getName());
        if (getStage() != null) child.notifyStage(false);
        children.remove(child);
        child.parent = null;
    }

    public DisplayObject getChildByNameOrNull(String name) {
        for (DisplayObject c : children) {
            if (name.equals(c.getName())) return c;
        }
        return null;
    }

    public DisplayObject getChildByName(String name) {
        DisplayObject c = getChildByNameOrNull(name);
        if (c == null) throw new IllegalStateException("child not found: " + name);
        return c;
    }

    /** The children that the query accepts. */
    public List<DisplayObject> queryChildren(kotlin.jvm.functions.Function1<DisplayObject, Boolean> query) {
        List<DisplayObject> found = new ArrayList<>();
        for (DisplayObject c : children) {
            if (query.invoke(c)) found.add(c);
        }
        return found;
    }

    /** Finds a descendant by name, depth first. */
    public DisplayObject findByName(String name) {
        for (DisplayObject c : children) {
            if (name.equals(c.getName())) return c;
            if (c instanceof DisplayObjectContainer) {
                DisplayObject found = ((DisplayObjectContainer) c).findByName(name);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Override
    protected void doDispose() {
        for (DisplayObject c : new ArrayList<>(children)) c.dispose();
    }
}
