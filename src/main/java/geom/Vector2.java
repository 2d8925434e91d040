package geom;

/** A 2D vector: screen x and y, or world x and z. Operations return new vectors unless noted. */
public class Vector2 {
    private float x, y;

    public Vector2(float v) { this(v, v); }

    public Vector2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() { return x; }
    public float getY() { return y; }
    public void setX(float value) { x = value; }
    public void setY(float value) { y = value; }

    public Vector2 add(Vector2 v) { return new Vector2(x + v.x, y + v.y); }
    public Vector2 sub(Vector2 v) { return new Vector2(x - v.x, y - v.y); }
    public Vector2 mul(float f) { return new Vector2(x * f, y * f); }
    public Vector2 div(float f) { return new Vector2(x / f, y / f); }
    /** Component by component. */
    public Vector2 mul(Vector2 v) { return new Vector2(x * v.x, y * v.y); }
    public float dot(Vector2 v) { return x * v.x + y * v.y; }
    public float length() { return (float) Math.sqrt(x * x + y * y); }
    public Vector2 copy() { return new Vector2(x, y); }

    /** The angle to the x axis in radians, 0 to pi/2, whichever way the vector points. */
    public float angle() { return (float) Math.atan2(Math.abs(y), Math.abs(x)); }

    public Vector2 normalized() {
        float l = length();
        // A zero vector has no direction, so this returns a zero vector instead of dividing by
        // zero and getting NaN.
        return l == 0f ? new Vector2(0f) : div(l);
    }

    /** Scales this vector to length 1, in place. */
    public void normalize() { setLength(1f); }

    /** Scales this vector to the length, in place. */
    public void setLength(float length) {
        float l = length();
        // A zero vector has no direction to scale along, so it is left as it is.
        if (l == 0f) return;
        // For example, (3, 4) set to length 10 gives l = 5, so x = 3 * 10 / 5 = 6 and y = 8.
        x = x * length / l;
        y = y * length / l;
    }

    /** Shortens this vector to at most the length, in place. */
    public void limit(float max) {
        if (length() > max) setLength(max);
    }

    /** Rotated by degrees. */
    public Vector2 rotate(float degrees) {
        double a = Math.toRadians(degrees);
        float c = (float) Math.cos(a), s = (float) Math.sin(a);
        // For example, (1, 0) rotated by 90 gives about (0, 1), up to float rounding.
        return new Vector2(x * c - y * s, x * s + y * c);
    }

    @Override
    public boolean equals(Object o) {
        // Components are compared exactly with ==, with no tolerance, so rounding differences make
        // vectors unequal.
        return o instanceof Vector2 && ((Vector2) o).x == x && ((Vector2) o).y == y;
    }

    @Override
    public int hashCode() { return Float.hashCode(x) * 31 + Float.hashCode(y); }

    @Override
    public String toString() { return "(" + x + ", " + y + ")"; }
}
