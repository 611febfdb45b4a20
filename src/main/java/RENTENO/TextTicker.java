/*
 * Shows a row of characters in a panel and frames the one at the current index, for choosing a
 * character by cycling. advance steps the index, wrapping to 0, and restarts the idle timer from
 * MainCanvas.frameTime. poll returns the current character once more than 700 frame-time units
 * pass without an advance, or at once when the text has one character, and -1 otherwise. takeChar
 * clears pending, which the constructor sets.
 */
package RENTENO;

import javax.microedition.lcdui.Graphics;

public final class TextTicker {
    public boolean pending;
    private int lastTick;
    private int index;
    private byte fontId;
    public String text;
    private Rect box;

    TextTicker() {
    }

    TextTicker(String text, byte fontId, int y, byte align) {
        this.fontId = fontId;
        this.text = text;
        this.box = new Rect();
        // Width allows each character 4 px of spacing, as paint advances, plus 4 of padding.
        this.box.width = Utils.textWidth(text, this.fontId) + 4 * text.length() + 4;
        this.box.height = Utils.fontHeights[this.fontId] + 8;
        this.box.y = y;
        // Alignment 0 sits 4 px from the left edge, 1 sits 4 px from the right edge, and anything
        // else centres; for example, screen 240 and box 100 give x 70.
        if (align == 0) {
            this.box.x = 4;
        } else if (align == 1) {
            this.box.x = MainCanvas.screenWidth - this.box.width - 4;
        } else {
            this.box.x = MainCanvas.screenWidth - this.box.width >> 1;
        }

        this.pending = true;
        this.lastTick = MainCanvas.frameTime;
    }

    public final void advance() {
        this.lastTick = MainCanvas.frameTime;
        ++this.index;
        if (this.index >= this.text.length()) {
            this.index = 0;
        }

    }

    public final int poll() {
        return MainCanvas.frameTime - this.lastTick > 700 || this.text.length() == 1 ? this.takeChar() : -1;
    }

    public final int takeChar() {
        this.pending = false;
        return this.text.charAt(this.index);
    }

    public final void paint(Graphics g) {
        int oldColor = g.getColor();
        Utils.drawPanel(g, this.box.x, this.box.y, this.box.width, 249, 250, 251);
        int width = 0;
        // The text is centred vertically within the height of skin rect 250 rather than the box
        // height.
        int y = this.box.y + (MainCanvas.skin.rects[250].height - Utils.fontHeights[this.fontId] >> 1);

        for (int i = 0; i < this.text.length(); ++i) {
            String currentChar = this.text.substring(i, i + 1);
            int x1 = this.box.x + 4 + width;
            int charWidth = Utils.textWidth(currentChar, this.fontId);
            width += charWidth + 4;
            Utils.drawText(g, x1, y, currentChar, this.fontId);
            if (i == this.index) {
                // The frame reaches 2 px beyond each side of the current character.
                g.drawRect(x1 - 2, y - 2, charWidth + 4 - 1, Utils.fontHeights[this.fontId] + 4);
            }
        }

        g.setColor(oldColor);
    }
}
