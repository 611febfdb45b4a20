/*
 * Draws a vertical scroll bar inside a fixed track rectangle. update sizes and places a thumb of
 * width 1, inset 2 px at each end of the track, from item counts and the scroll position; paint
 * outlines the track and the thumb in one colour and restores the previous colour.
 */
package RENTENO;

import javax.microedition.lcdui.Graphics;

public final class ScrollBar {
    private Rect thumb;
    private Rect track;

    ScrollBar(Rect track) {
        this.thumb = new Rect();
        this.track = track;
    }

    public final void update(int totalItems, int viewPortItems, int scrollPosition) {
        if (viewPortItems < totalItems) {
            this.thumb.height = (this.track.height - 4) * viewPortItems / totalItems;
        } else {
            this.thumb.height = this.track.height - 4;
        }

        this.thumb.width = 1;
        this.thumb.x = this.track.x + 2;
        if (totalItems > viewPortItems) {
            // The free travel is spread over the scrollable positions. For example, an inner track
            // of 100 with a thumb of 25, 20 items and 5 visible gives position 15 an offset of 15
            // * 75 / 15 = 75, so the thumb reaches the bottom; when every item fits, the thumb
            // fills the inner track from the top.
            this.thumb.y = this.track.y + 2 + scrollPosition * (this.track.height - this.thumb.height - 4) / (totalItems - viewPortItems);
        } else {
            this.thumb.y = this.track.y + 2;
        }

    }

    public final void paint(Graphics g) {
        int oldColor = g.getColor();
        g.setColor(0x961A1D);
        g.drawRect(this.track.x, this.track.y, this.track.width, this.track.height);
        g.drawRect(this.thumb.x, this.thumb.y, this.thumb.width, this.thumb.height);
        g.setColor(oldColor);
    }
}
