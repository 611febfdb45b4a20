package RENTENO;

/**
 * A rectangle in pixels, used for skin regions and layout areas.
 */
public final class Rect {
    public int x;
    public int y;
    public int width;
    public int height;

    /**
     * All four fields start at zero.
     */
    Rect() {
    }

    Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
