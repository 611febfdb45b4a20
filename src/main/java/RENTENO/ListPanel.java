package RENTENO;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A list of rows: the main menu (mode 0), the texts of the parent's selected category (mode 1),
 * or a popup of remembered contacts (mode 2) or phone-book entries (mode 3). Keys are recorded by
 * keyPressed and acted on by update on the loop thread; the was* methods report once.
 */
public final class ListPanel {
    public String[] items;
    private String[] numbers;
    private String[] allItems;
    private String[] allNumbers;
    public int selectedIndex;
    public Rect bounds;
    private MainCanvas owner;
    private String title;
    private byte mode;
    private byte fontId;
    private int topIndex;
    private int visibleRows;
    private ScrollBar scrollBar;
    private boolean keyPending;
    private int keyCode;
    private int gameAction;
    private boolean chosen;
    private boolean cancelled;

    ListPanel(MainCanvas owner, ListPanel parent, Rect bounds, String title, byte mode, byte fontId) {
        this.owner = owner;
        this.title = title;
        this.mode = mode;
        this.fontId = fontId;
        if (mode == 0) {
            allItems = Utils.groups[0];
        } else if (mode == 1) {
            // Mode 1 needs a parent; its selectedIndex is shifted by one because groups[0] is the
            // main menu itself.
            allItems = Utils.groups[parent.selectedIndex + 1];
        } else if (mode == 2) {
            allItems = owner.contactNames;
            allNumbers = owner.contactNumbers;
        } else {
            allItems = owner.phoneBookNames;
            allNumbers = owner.phoneBookNumbers;
        }
        layout(bounds, "");
    }

    /**
     * Keeps the rows that start with filter, case ignored, and selects the first.
     */
    public final void layout(Rect bounds, String filter) {
        this.bounds = bounds;
        Vector names = new Vector();
        Vector phones = new Vector();
        String prefix = filter.toLowerCase();
        for (int i = 0; i < allItems.length; i++) {
            if (allItems[i].toLowerCase().startsWith(prefix)) {
                names.addElement(allItems[i]);
                // numbers stays parallel to items; menus have no numbers, so every entry is null
                // and getSelected gives a null number.
                phones.addElement(allNumbers == null ? null : allNumbers[i]);
            }
        }
        items = new String[names.size()];
        names.copyInto(items);
        numbers = new String[phones.size()];
        phones.copyInto(numbers);
        selectedIndex = 0;
        topIndex = 0;
        // Two pixels of margin above and below the rows. A height of 2 * rowHeight + 4 gives 2
        // rows.
        visibleRows = (bounds.height - 4) / MainCanvas.skin.rects[250].height;
        // A 5-pixel bar on the right edge, only when the rows overflow; paint narrows the rows by
        // 7 when it exists.
        scrollBar = items.length > visibleRows ? new ScrollBar(new Rect(bounds.x + bounds.width - 5, bounds.y, 5, bounds.height)) : null;
        // Run with both indices at 0 so the new scroll bar starts at the top.
        scroll();
    }

    // Moves topIndex so that the selected row is visible
    private void scroll() {
        if (selectedIndex < topIndex) {
            topIndex = selectedIndex;
        } else if (selectedIndex >= topIndex + visibleRows) {
            // The selected row becomes the last visible one. With 2 visible rows and row 2
            // selected, topIndex becomes 1.
            topIndex = selectedIndex - visibleRows + 1;
        }
        if (scrollBar != null) {
            scrollBar.update(items.length, visibleRows, topIndex);
        }
    }

    public final void keyPressed(int keyCode, int gameAction) {
        this.keyCode = keyCode;
        this.gameAction = gameAction;
        // keyReleased clears this, so a press released before the loop calls update is never acted
        // on.
        keyPending = true;
    }

    public final void keyReleased() {
        keyPending = false;
    }

    /**
     * Menus hand fire and the soft keys to the owner; popups are chosen by fire or the left soft
     * key and cancelled by the right one.
     */
    public final void update() {
        if (!keyPending) {
            return;
        }
        // Cleared at once, so one press acts once even while the key is held.
        keyPending = false;
        // Up and Down move the selection in every mode, popups included.
        if (gameAction == Canvas.UP) {
            cancel();
        } else if (gameAction == Canvas.DOWN) {
            accept();
        } else if (mode < 2) {
            // Fire and the device's soft key codes (-1 left, -4 right) map to soft keys 1, 0 and 2
            // of the owner.
            if (gameAction == Canvas.FIRE) {
                owner.handleSoftKey((byte) 1);
            } else if (keyCode == -1) {
                owner.handleSoftKey((byte) 0);
            } else if (keyCode == -4) {
                owner.handleSoftKey((byte) 2);
            }
        } else if (gameAction == Canvas.FIRE || keyCode == -1) {
            // These flags stay set until wasChosen or wasCancelled reads them.
            chosen = true;
        } else if (keyCode == -4) {
            cancelled = true;
        }
    }

    public final boolean wasChosen() {
        boolean wasChosen = chosen;
        chosen = false;
        return wasChosen;
    }

    public final boolean wasCancelled() {
        boolean wasCancelled = cancelled;
        cancelled = false;
        return wasCancelled;
    }

    /**
     * The name and number of the selected row, or null when there is no row.
     */
    public final String[] getSelected() {
        // A filter that matches nothing leaves items empty with selectedIndex 0.
        if (selectedIndex >= items.length) {
            return null;
        }
        return new String[] {items[selectedIndex], numbers[selectedIndex]};
    }

    public final String getSelectedText() {
        // Needs at least one row; unlike getSelected, there is no empty check.
        return items[selectedIndex];
    }

    // Selects the next item
    public final void accept() {
        // Stops at the last row; there is no wrap.
        if (selectedIndex < items.length - 1) {
            selectedIndex++;
        }
        scroll();
    }

    // Selects the previous item
    public final void cancel() {
        if (selectedIndex > 0) {
            selectedIndex--;
        }
        scroll();
    }

    public final void paint(Graphics g) {
        Skin skin = MainCanvas.skin;
        int rowHeight = skin.rects[250].height;
        if (title != null && title.length() > 0) {
            // Subtraction binds before the shift, so the title is centred in the height of rect
            // 243, just right of its width.
            Utils.drawText(g, skin.rects[243].width + 2, skin.rects[243].height - Utils.fontHeights[1] >> 1, title, 1);
        }
        // Popups paint their own white box and border; menus draw over what is already there.
        if (mode >= 2) {
            g.setColor(0xFFFFFF);
            g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
            g.setColor(0x961A1D);
            g.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
        }
        // 4 pixels of margin, plus 7 for the scroll bar and its gap.
        int width = bounds.width - 4 - (scrollBar == null ? 0 : 7);
        // the main menu keeps room for its animation at the right of the selected row
        int textWidth = width - 8 - (mode == 0 ? rowHeight : 0);
        for (int i = topIndex; i < items.length && i < topIndex + visibleRows; i++) {
            // With bounds.y 30, row 1 on screen starts at y 32 + rowHeight.
            int y = bounds.y + 2 + (i - topIndex) * rowHeight;
            if (i == selectedIndex) {
                Utils.drawPanel(g, bounds.x + 2, y, width, 249, 250, 251);
                g.setColor(0x961A1D);
                // The outline colour is the one the list test looks for at x 2.
                g.drawRect(bounds.x + 2, y, width - 1, rowHeight - 1);
                if (mode == 0) {
                    // MainCanvas.frameTime picks the frame, so the icon animates without input, in
                    // a square of rowHeight at the row's right end.
                    Sprite.draw(g, Sprite.find("/icons.anm", "anm1"), bounds.x + 2 + width - rowHeight, y + 2, MainCanvas.frameTime, -1, true, false);
                }
            }
            // The text is centred in the row and cut with "..." to textWidth.
            Utils.drawText(g, bounds.x + 6, y + (rowHeight - Utils.fontHeights[fontId] >> 1), Utils.truncate(items[i], fontId, textWidth, true), fontId);
        }
        if (scrollBar != null) {
            scrollBar.paint(g);
        }
    }
}
