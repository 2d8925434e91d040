// Stand-in for the engine library's display container that wraps content built from a sprite tree.
package rs.lib.mp.pixi;

public class DisplayContainer extends Container {
}
