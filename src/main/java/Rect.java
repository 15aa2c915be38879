/**
 * A rectangle for collision boxes.
 */
public class Rect {

    public int x;
    public int y;
    public int width;
    public int height;

    /**
     * Returns rects, or a new array of at least count when rects is null or shorter, keeping the
     * rects it already holds.
     */
    public static Rect[] allocate(Rect[] rects, int count) {
        // Returns the same array when it is long enough, so callers can keep one buffer and call
        // this before each fill.
        if (rects != null && rects.length >= count) {
            return rects;
        }

        Rect[] grown = new Rect[count];
        int i = 0;
        while (i < count) {
            // Rect objects already held are kept; only the new slots get fresh ones.
            grown[i] = rects != null && i < rects.length ? rects[i] : new Rect();
            i++;
        }
        return grown;
    }

    /**
     * Strict overlap: rectangles that only touch at an edge do not intersect.
     */
    public boolean intersects(Rect other) {
        // Touching edges do not count: x 0 width 10 and x 10 do not intersect.
        return x < other.x + other.width && other.x < x + width && y < other.y + other.height && other.y < y + height;
    }
}
