/*
 * Form field that opens a ListPanel popup directly below its bounds, sized from the screen's
 * contact or phone book lists according to a mode. update must be called every cycle: it lays out
 * the field, records changes of state to and from 0, lays the open popup out again when the typed
 * text changes, and closes the popup when it reports a cancel or a choice. Those events, and focus
 * changes, are latched in flags that each query method returns once and then clears, so a poller
 * sees each event a single time. While the popup is open, keys go to it first and only some reach
 * the field itself.
 */
package RENTENO;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SelectField extends FormItem {
    public byte mode;
    byte fontId;
    MainCanvas screen;
    private boolean open;
    private boolean cancelled;
    private boolean chosen;
    private boolean justDeactivated;
    private boolean justActivated;
    private boolean justShown;
    private boolean justHidden;
    /**
     * State seen by the previous update, compared with the current one to detect changes to and
     * from 0.
     */
    private int lastState;
    private ListPanel popup;
    /**
     * Text the popup was last laid out with; it starts empty, so any different text triggers a
     * layout.
     */
    private String lastValue = "";
    /**
     * Result of the last choice; null until a choice has been made.
     */
    private String[] selected = null;
    Rect bounds;

    SelectField(MainCanvas screen, String label, Rect bounds, byte fontId, byte mode) {
        super(screen, label, (byte) 1, (byte) 1, bounds, "", fontId, false, true, false);
        this.screen = screen;
        this.bounds = bounds;
        this.fontId = fontId;
        // With no contacts no popup is built here; show later builds one in mode 2.
        if (screen.contactNames.length == 0) {
            this.open = false;
        } else {
            this.setMode(mode);
        }

    }

    /**
     * Mode 2 sizes the list for the contact names, plus two rows when a phone book is present.
     * Mode 3 sizes it for the phone book numbers and falls back to mode 2 when there are none. Any
     * other mode builds a list with zero items.
     */
    public final void setMode(byte mode) {
        this.mode = mode;
        int itemsCount = 0;
        if (mode == 2) {
            itemsCount = screen.contactNames.length;
            if (screen.phoneBookPresent) {
                itemsCount += 2;
            }
        } else if (mode == 3) {
            // With no phone book names, the screen is switched and its options rebuilt before the
            // numbers are counted.
            if (screen.phoneBookNames == null || screen.phoneBookNames.length == 0) {
                screen.setScreen(12);
                screen.buildOptions();
            }

            itemsCount = screen.phoneBookNumbers.length;
            if (screen.phoneBookNumbers.length == 0) {
                this.setMode((byte) 2);
                return;
            }
        }

        // One row height per item plus 4, capped to the space between the field's bottom edge and
        // screenHeight less rect 258's height and 2 px; for example, screen 320, rect 258 height
        // 20 and field bottom 250 cap it at 48.
        int listPanelHeight = itemsCount * MainCanvas.skin.rects[250].height + 4;
        if (listPanelHeight > MainCanvas.screenHeight - MainCanvas.skin.rects[258].height - 2 - (this.bounds.y + this.bounds.height)) {
            listPanelHeight = MainCanvas.screenHeight - MainCanvas.skin.rects[258].height - 2 - (this.bounds.y + this.bounds.height);
        }

        this.popup = new ListPanel(this.screen, null, new Rect(this.bounds.x, this.bounds.y + this.bounds.height, this.bounds.width, listPanelHeight), "", mode, this.fontId);
    }

    /**
     * True once for each change of state from non-zero to 0 that update has seen.
     */
    public final boolean wasDeactivated() {
        boolean wasDeactivated = this.justDeactivated;
        this.justDeactivated = false;
        return wasDeactivated;
    }

    /**
     * True once for each change of state from 0 to non-zero that update has seen.
     */
    public final boolean wasActivated() {
        boolean wasActivated = this.justActivated;
        this.justActivated = false;
        return wasActivated;
    }

    public final boolean wasChosen() {
        boolean wasChosen = this.chosen;
        this.chosen = false;
        return wasChosen;
    }

    public final boolean wasCancelled() {
        boolean wasCancelled = this.cancelled;
        this.cancelled = false;
        return wasCancelled;
    }

    public final boolean wasHidden() {
        boolean wasHidden = this.justHidden;
        this.justHidden = false;
        return wasHidden;
    }

    public final boolean wasShown() {
        boolean wasShown = this.justShown;
        this.justShown = false;
        return wasShown;
    }

    /**
     * The popup is rebuilt in mode 2 when none exists or the mode is already 2, so an existing
     * mode-3 popup is kept.
     */
    public final void show() {
        if (this.popup == null || this.mode == 2) {
            this.setMode((byte) 2);
        }

        this.open = true;
    }

    public final boolean isOpen() {
        return this.open;
    }

    public final void update() {
        super.layout();
        // OR keeps an edge latched until its query method reads it, even if later updates see no
        // change.
        this.justDeactivated |= this.state == 0 && this.lastState != 0;
        this.justActivated |= this.state != 0 && this.lastState == 0;
        this.lastState = this.state;
        if (this.open && this.lastValue != null && this.text != null && !this.lastValue.equals(this.text)) {
            this.popup.layout(this.popup.bounds, this.text);
            this.lastValue = this.text;
        }

        if (this.open) {
            this.popup.update();
            if (this.popup.wasCancelled()) {
                this.open = false;
                this.cancelled = true;
                // The repeated call runs with the popup closed, so it only refreshes the layout
                // and the state edges.
                this.update();
                return;
            }

            if (this.popup.wasChosen()) {
                this.open = false;
                // The choice is copied here and stays available through getSelected until the next
                // choice.
                this.selected = this.popup.getSelected();
                this.chosen = true;
                this.update();
            }
        }

    }

    public final String[] getSelected() {
        return this.selected;
    }

    /**
     * While open, every key except the digit characters 5, 8, 6, 4 and 2 goes to the popup first;
     * keys that pass the check below also reach FormItem.
     */
    protected final void keyPressed(int key, int gameAction) {
        if (this.open) {
            if (key != '5' && key != '8' && key != '6' && key != '4' && key != '2') {
                this.popup.keyPressed(key, gameAction);
            }

            // While open, these keys stay with the popup unless they are right or left.
            if ((key <= 0 || key == -1 || key == -4) && gameAction != Canvas.RIGHT && gameAction != Canvas.LEFT) {
                return;
            }
        }

        super.keyPressed(key, gameAction);
    }

    /**
     * Mirrors keyPressed, except that the popup's keyReleased takes no key.
     */
    protected final void keyReleased(int key, int gameAction) {
        if (this.open) {
            if (key != '5' && key != '8' && key != '6' && key != '4' && key != '2') {
                this.popup.keyReleased();
            }

            if ((key <= 0 || key == -1 || key == -4) && gameAction != Canvas.RIGHT && gameAction != Canvas.LEFT) {
                return;
            }
        }

        super.keyReleased(key, gameAction);
    }

    public final void paint(Graphics g) {
        super.paint(g);
        if (this.open) {
            this.popup.paint(g);
        }

    }

    /**
     * Gaining focus latches the shown flag and losing it latches the hidden flag; each is cleared
     * by its query method.
     */
    public final void setFocused(boolean focused) {
        super.setFocused(focused);
        if (focused) {
            this.justShown = true;
        } else {
            this.justHidden = true;
        }

    }
}
