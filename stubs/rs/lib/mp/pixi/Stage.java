// Stand-in for the engine library's stage: the root of a display tree, bound to its renderer.
package rs.lib.mp.pixi;

public class Stage extends Container {
    private final Renderer renderer;

    public Stage(Renderer renderer) {
        this.renderer = renderer;
        renderer.setStage(this);
    }

    public Renderer getRenderer() { return renderer; }
}
