// Stand-in for the engine library's rectangle.
package rs.lib.mp.pixi;

import java.util.Objects;

public class Rectangle {
    private float x, y, width, height;

    public Rectangle() {}

    public Rectangle(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public float getX() { return x; }
    public float getY() { return y; }
    public float getWidth() { return width; }
    public float getHeight() { return height; }

    public boolean contains(float px, float py) { return px >= x && py >= y && px < x + width && py < y + height; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Rectangle)) return false;
        Rectangle r = (Rectangle) o;
        return r.x == x && r.y == y && r.width == width && r.height == height;
    }

    @Override
    public int hashCode() { return Objects.hash(x, y, width, height); }

    @Override
    public String toString() { return "Rectangle(" + x + ", " + y + ", " + width + ", " + height + ")"; }
}
