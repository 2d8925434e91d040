// Stand-in for the engine library's 2D actor: an actor that shows one display object, its
// content, turned to face its direction.
package rs.lib.mp.gl.actor;

import rs.lib.mp.pixi.DisplayObject;

public class Actor2d extends Actor {
    private final DisplayObject content;

    public Actor2d(DisplayObject content) {
        this.content = content;
        addChild(content);
    }

    @Override
    public DisplayObject getContent() { return content; }

    @Override
    public void setDirection(int value) {
        super.setDirection(value);
        content.setScaleX(Math.abs(content.getScaleX()) * (value == 2 ? 1f : -1f));
    }
}
