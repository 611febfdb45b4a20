/*
 * Tests that drive the MIDlet in the headless emulator through Phone, plus a few direct calls to
 * Utils, FormItem and ListPanel. Each test begins with Phone.start, which restarts the MIDlet and
 * returns once screenState is 4, the main menu. Key presses then take effect on the loop thread,
 * so assertions read screenState, the menus and the dialog only after Phone.key's pauses. Screen
 * comparisons use pixels painted by Phone.screen.
 */
package RENTENO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class BrowseTest {
    @Test
    public void mainMenuMovesAndOpensCategoryByFireOrLeftSoftKey() throws Exception {
        MainCanvas canvas = Phone.start();
        // Down, Down, Up leaves row 1 selected, since ListPanel.update maps game action DOWN to
        // the next row and UP to the previous.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.UP);
        assertEquals(1, canvas.mainMenu.selectedIndex);
        Phone.key(Phone.FIRE);
        assertEquals(6, MainCanvas.screenState);
        // A text list built from row 1 takes Utils.groups[1 + 1], as ListPanel's mode 1 adds one
        // to the parent's selected index.
        assertArrayEquals(Utils.groups[2], canvas.textMenu.items);
        // The right soft key returns to the main menu (4), and the left soft key reopens the
        // category list (6) from there.
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(4, MainCanvas.screenState);
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(6, MainCanvas.screenState);
    }

    @Test
    public void textListShowsChosenTextUnderItsCategory() throws Exception {
        MainCanvas canvas = Phone.start();
        Phone.openText(0, 1);
        // Category 0 maps to groups[1], so text 1 of category 0 is groups[1][1].
        assertEquals(Utils.groups[1][1], canvas.dialogScreen.text);
        assertEquals("Поздравления", canvas.dialogScreen.hint);
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(6, MainCanvas.screenState);
        // Back in the list, Up selects text 0 before the left soft key opens it again.
        Phone.key(Phone.UP);
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(Utils.groups[1][0], canvas.dialogScreen.text);
        // The first right soft key goes back to the list and the second goes back to the main
        // menu.
        Phone.key(Phone.SOFT_RIGHT);
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(4, MainCanvas.screenState);
    }

    @Test
    public void textScrollsAndBrowsesTheList() throws Exception {
        MainCanvas canvas = Phone.start();
        Phone.openText(0, 2);
        int[] top = Phone.screen();
        // Down scrolls the text, so the painted pixels change. Up brings back the exact first
        // snapshot.
        Phone.key(Phone.DOWN);
        assertFalse(Arrays.equals(top, Phone.screen()));
        Phone.key(Phone.UP);
        assertArrayEquals(top, Phone.screen());
        // Left and Right step to the previous and next text of the same category without leaving
        // screen 9.
        Phone.key(Phone.LEFT);
        assertEquals(Utils.groups[1][1], canvas.dialogScreen.text);
        Phone.key(Phone.RIGHT);
        assertEquals(Utils.groups[1][2], canvas.dialogScreen.text);
        assertEquals(9, MainCanvas.screenState);
    }

    @Test
    public void mainMenuAnimatesIconBesideSelectedRow() throws Exception {
        Phone.start();
        int first = icon(Phone.screen());
        Thread.sleep(200);
        int later = icon(Phone.screen());
        assertTrue(first >= 0);
        // A pixel index divided by the screen width gives its pixel row. The icon stays on one row
        // while its frames change over 200 ms, and moves down by exactly rowHeight when the
        // selection does.
        assertEquals(first / MainCanvas.screenWidth, later / MainCanvas.screenWidth);
        assertNotEquals(first, later);
        Phone.key(Phone.DOWN);
        int rowHeight = MainCanvas.skin.rects[250].height;
        assertEquals(first / MainCanvas.screenWidth + rowHeight, icon(Phone.screen()) / MainCanvas.screenWidth);
    }

    // The first pixel of the placeholder art's dark icon corner, which only the animation draws
    private static int icon(int[] rgb) {
        // Scans in row-major order, so the match is the topmost, then leftmost, dark pixel.
        for (int i = 0; i < rgb.length; i++) {
            if (rgb[i] == 0x404040) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void splitLinesBreaksAtSpacesAndNewlinesAndCutsLongWords() throws Exception {
        Phone.start();
        String text = "aa bb\ncc " + "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx dd";
        int width = Utils.textWidth("aa bb cc", 2);
        Vector breaks = new Vector();
        String[] lines = Utils.splitLines(text, 2, width, breaks);
        assertEquals("aa bb", lines[0]);
        assertEquals("cc", lines[1]);
        assertTrue(lines[2].startsWith("x"));
        assertEquals(Integer.valueOf(2), breaks.firstElement());
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(Utils.textWidth(lines[i], 2) <= width);
            joined.append(lines[i]);
            // Lines not in breaks each consumed one space or newline, which is put back to rebuild
            // the text.
            if (i < lines.length - 1 && !breaks.contains(Integer.valueOf(i))) {
                assertTrue(" \n".indexOf(text.charAt(joined.length())) >= 0);
                joined.append(text.charAt(joined.length()));
            }
        }
        assertEquals(text, joined.toString());
        // Empty text gives one empty line, because end equals the length at once.
        assertArrayEquals(new String[] {""}, Utils.splitLines("", 2, width, null));
    }

    @Test
    public void cursorKeepsItsColumnMovingDownAcrossCutLinesAndUpDownPastShortLines() throws Exception {
        MainCanvas canvas = Phone.start();
        String text = "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx";
        FormItem field = new FormItem(canvas, "", (byte) 1, (byte) 1, new Rect(0, 0, 64, 200), text, (byte) 2, true, true, false);
        FormItem below = new FormItem(canvas, "", (byte) 1, (byte) 1, new Rect(0, 0, 64, 20), "ab", (byte) 2, false, true, false);
        field.prevField = below;
        field.setFocused(true);
        String[] lines = Utils.splitLines(text, 2, 60, null);
        int n = lines[0].length();
        assertTrue(lines.length > 3);
        field.cursor = 3;
        // Every cut line holds n x's, so keeping column 3 puts the cursor at line * n + 3 after
        // each Down.
        for (int line = 1; line < lines.length - 1; line++) {
            Phone.press(field, Canvas.DOWN);
            assertEquals(line * n + 3, field.cursor);
        }
        // This Down reaches the last line and focus stays. The next Down hands focus to below.
        Phone.press(field, Canvas.DOWN);
        assertTrue(field.isFocused());
        Phone.press(field, Canvas.DOWN);
        assertTrue(below.isFocused());
        // a single-line field with no field below: Down goes to the end
        Phone.press(below, Canvas.DOWN);
        assertEquals(2, below.cursor);

        FormItem shortLine = new FormItem(canvas, "", (byte) 1, (byte) 1, new Rect(0, 0, 176, 200), "xxxxxx\nxx\nxxxxxx", (byte) 2, true, true, false);
        shortLine.cursor = 6;
        // Cursor 6 ends the first line. Down clamps to the end of the 2-character line, 7 + 2 = 9.
        // Cursor 16 ends the third line, and Up clamps to the same 9.
        Phone.press(shortLine, Canvas.DOWN);
        assertEquals(9, shortLine.cursor);
        shortLine.cursor = 16;
        Phone.press(shortLine, Canvas.UP);
        assertEquals(9, shortLine.cursor);
    }

    @Test
    public void listScrollKeepsSelectedRowVisible() throws Exception {
        MainCanvas canvas = Phone.start();
        int rowHeight = MainCanvas.skin.rects[250].height;
        // A height of 2 * rowHeight + 4 gives visibleRows = 2. With 3 items, two Downs set
        // selectedIndex 2 and topIndex 1, so the outline is on visible row 1.
        ListPanel list = new ListPanel(canvas, canvas.mainMenu, new Rect(0, 30, 176, 2 * rowHeight + 4), "", (byte) 1, (byte) 2);
        assertEquals(3, list.items.length);
        for (int i = 0; i < 2; i++) {
            list.keyPressed(0, Canvas.DOWN);
            list.update();
        }
        assertEquals(2, list.selectedIndex);
        assertEquals(1, outlinedRow(list, rowHeight));
        list.keyPressed(0, Canvas.UP);
        list.update();
        list.keyPressed(0, Canvas.UP);
        list.update();
        assertEquals(0, outlinedRow(list, rowHeight));
    }

    // The visible row drawn with the selection outline at its left edge, or -1
    private static int outlinedRow(ListPanel list, int rowHeight) {
        Image image = Image.createImage(176, 100);
        list.paint(image.getGraphics());
        int[] pixel = new int[1];
        for (int row = 0; row < 2; row++) {
            // Samples x = 2, the outline's left edge, at mid-row. Here y is bounds.y + 2 + row *
            // rowHeight + rowHeight / 2, with bounds.y = 30.
            image.getRGB(pixel, 0, 1, 2, 32 + row * rowHeight + rowHeight / 2, 1, 1);
            if ((pixel[0] & 0xFFFFFF) == 0x961A1D) {
                return row;
            }
        }
        return -1;
    }
}
