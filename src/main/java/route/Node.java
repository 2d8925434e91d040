package route;

import geom.Vector2;

/** A node of a route: its place in the world (x and z) and the surface there (0 ground, 2 water). */
public class Node {
    private final int id;
    /**
     * The vector's y holds the world z.
     */
    private final Vector2 position;
    /**
     * 0 is ground and 2 is water. The constructor does not check the value.
     */
    private final int surfaceType;

    public Node(int id, Vector2 position, int surfaceType) {
        this.id = id;
        this.position = position;
        this.surfaceType = surfaceType;
    }

    public int getId() { return id; }
    public Vector2 getPosition() { return position; }
    public int getSurfaceType() { return surfaceType; }
}
