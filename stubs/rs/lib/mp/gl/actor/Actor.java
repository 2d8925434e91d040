// Stand-in for the engine library's actor: a display container with a place in the world (x
// across, y down, z in depth), a facing (1 left, 2 right), a scale and a script that each frame
// updates. Where it shows on screen is for a subclass to work out (updatePosition); nothing is drawn.
package rs.lib.mp.gl.actor;

import rs.lib.mp.event.Signal;
import rs.lib.mp.pixi.Container;
import rs.lib.mp.pixi.RsMotionEvent;

public class Actor extends Container {
    private float worldX, worldY, worldZ, scale = 1f;
    private int direction = 2;
    private boolean zOrderUpdateEnabled;
    private ActorScript script;
    public float vx;
    public final Signal<RsMotionEvent> onTap = new Signal<>();

    public Actor() {
        onMotion.add(e -> {
            if (e.isDown()) onTap.dispatch(e);
            return kotlin.Unit.INSTANCE;
        });
    }

    public float getWorldX() { return worldX; }
    public void setWorldX(float value) { worldX = value; }
    public float getWorldY() { return worldY; }
    public void setWorldY(float value) { worldY = value; }
    public float getWorldZ() { return worldZ; }
    public void setWorldZ(float value) { worldZ = value; }
    public float getScale() { return scale; }
    @Override public void setScale(float value) { scale = value; }
    public int getDirection() { return direction; }
    public void setDirection(int value) { direction = value; }
    /** 1 when facing right, -1 when facing left. */
    public float getDirectionSign() { return direction == 2 ? 1f : -1f; }
    public boolean isZOrderUpdateEnabled() { return zOrderUpdateEnabled; }
    public void setZOrderUpdateEnabled(boolean value) { zOrderUpdateEnabled = value; }
    public ActorScript getScript() { return script; }
    /** What the actor shows; none here. */
    public rs.lib.mp.pixi.DisplayObject getContent() { return null; }

    /** Places the actor at a screen x, at its depth. */
    public void setScreenX(float x) { worldX = x; }

    public void runScript(ActorScript value) {
        if (script != null) script.cancel();
        script = value;
        value.start();
    }

    /** One frame: the script runs, then the actor takes its place on screen. */
    public void tick(long dt) {
        if (script != null) script.update(dt);
        updatePosition();
    }

    protected void updatePosition() {
        setPosition(worldX, worldY);
    }

    @Override
    protected void doDispose() {
        if (script != null) script.cancel();
        super.doDispose();
    }

    @Override
    public String describe() {
        return super.describe() + " world=" + fmt(worldX) + "," + fmt(worldY) + "," + fmt(worldZ) + (direction == 2 ? " right" : " left");
    }
}
