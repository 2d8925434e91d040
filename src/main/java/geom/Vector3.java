package geom;

/** A 3D vector in world space: x across, y down, z in depth. */
public class Vector3 {
    private float x, y, z;

    public Vector3(float v) { this(v, v, v); }

    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float getX() { return x; }
    public float getY() { return y; }
    public float getZ() { return z; }
    public void setX(float value) { x = value; }
    public void setY(float value) { y = value; }
    public void setZ(float value) { z = value; }

    public Vector3 add(Vector3 v) { return new Vector3(x + v.x, y + v.y, z + v.z); }
    public Vector3 mul(float f) { return new Vector3(x * f, y * f, z * f); }
    public float length() { return (float) Math.sqrt(x * x + y * y + z * z); }

    /** The horizontal part, x and z. */
    public Vector2 getXz() { return new Vector2(x, z); }

    /** Sets the horizontal part to the vector's x and y. */
    public void set(Vector2 v) {
        // The vector's y goes into z, the depth, and the vertical y is left unchanged.
        x = v.getX();
        z = v.getY();
    }

    @Override
    public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}
