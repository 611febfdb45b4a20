/*
 * Holds a skin image and its component rectangles; the two string arguments are not stored.
 */
package RENTENO;

import javax.microedition.lcdui.Image;

final class Skin {
    public Image image;
    public Rect[] rects;

    private Skin() {
    }

    Skin(Image image, Rect[] components, String left, String right) {
        this.image = image;
        this.rects = components;
    }
}
