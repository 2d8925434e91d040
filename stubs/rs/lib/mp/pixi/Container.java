// Stand-in for the engine library's plain container.
package rs.lib.mp.pixi;

public class Container extends DisplayObjectContainer {
    public Container() {}

    public Container(String name) { setName(name); }
}
