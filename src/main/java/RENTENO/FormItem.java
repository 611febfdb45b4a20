/*
 * Implements one field of an on-screen form: a label or a text box drawn into a fixed rectangle
 * that, when editable, takes phone-keypad input by multi-tap. keyPressed turns key events into a
 * pending command, or feeds a TextTicker popup with the characters bound to a digit key. layout
 * rewraps the text, commits a character once the popup yields one, and then runs processCommand,
 * which moves the cursor, cycles input modes, or passes soft keys and fire to the owning
 * MainCanvas. paint draws the field and scrolls by one line per call toward the cursor. The text,
 * cursor, wrapped lines and top line are shared state that updateCursor turns into a pixel
 * position, so it must run after any of them changes.
 */
package RENTENO;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class FormItem
{
    /**
     * Commands are compared only with ==. CMD_MODE (18) shares bits with CMD_DOWN (2), so bit tests
     * would mix them up.
     */
    public static final byte CMD_NONE = 0;
    public static final byte CMD_UP = 1;
    public static final byte CMD_DOWN = 2;
    public static final byte CMD_LEFT = 4;
    public static final byte CMD_RIGHT = 8;
    public static final byte CMD_FIRE = 32;
    public static final byte CMD_MODE = 18;
    public static final byte CMD_RIGHT_SOFT = 33;
    public static final byte CMD_LEFT_SOFT = 34;

    public static final byte TYPE_LABEL = 0;
    public static final byte TYPE_LABELED_EDIT = 1;

    // characters per key, indexed by input mode and key code
    private String[][] keyTable;
    /**
     * Row of keyTable in use. Rows 0 and 1 hold upper-case Latin and Cyrillic, and rows 2 and 3
     * hold lower-case Cyrillic and Latin; rows 2 and 3 are filled only for kind 1.
     */
    private byte inputMode;

    public String text;
    private String[] lines;
    /**
     * Index of the first wrapped line drawn; paint and moveCursorUp/Down change it one step at a
     * time.
     */
    private int topLine;
    /**
     * Line index returned by the last Utils.drawLines call in paint, used to decide whether more
     * lines lie below.
     */
    private int lastLine;
    private int visibleLines;
    private byte fontId;
    private Rect area;
    /**
     * Character index into text, kept by updateCursor between 0 and text.length().
     */
    public int cursor;
    private int cursorX;
    private int cursorY;
    private int currentLine;
    /**
     * Milliseconds a held direction waits before acting again: 0 right after a press, 1000 for the
     * first repeat, then 150.
     */
    private int repeatDelay;
    private int lastKeyTime;
    private boolean focused;
    /**
     * Frame time the cursor blink cycle started from; paint shows the cursor only after 400 ms of
     * it.
     */
    private int blinkTime;
    /**
     * Indices of the lines Utils.splitLines reports as cut; the cursor arithmetic treats them as
     * lines that consumed no separator.
     */
    private Vector lineBreaks;
    /**
     * Set by keyPressed, cleared by keyReleased or by one-shot commands, and acted on in
     * processCommand.
     */
    public byte command;
    private TextTicker popup;
    private ScrollBar scrollBar;
    /**
     * Reached by moving up from the first line; prevField is reached by moving down from the last
     * line.
     */
    public FormItem nextField;
    public FormItem prevField;
    private boolean editable;
    private MainCanvas owner;
    public byte type;
    private boolean multiline;
    /**
     * Pixel width the text may wrap or truncate to: area width less 4, and 7 less again while the
     * scroll bar is shown.
     */
    private int textWidth;
    private int backgroundColor;
    public int state;
    private byte kind;
    private String label;
    public String hint;
    public boolean scrollable;
    private boolean encoded;

    FormItem(MainCanvas owner, String label, byte type, byte kind, Rect area, String text, byte fontId, boolean multiline, boolean editable, boolean encoded)
    {
        this.command = CMD_NONE;
        backgroundColor = 0xe1eff2;
        keyTable = new String[4][60];
        inputMode = 1;
        repeatDelay = 1000;
        popup = new TextTicker();
        // Kind 0 uses the digit-only table and starts with the cursor at the end. Other kinds
        // start in Latin upper case when encoded and in Cyrillic upper case otherwise.
        if (kind == 0)
        {
            state = 336;
        }
        else
        {
            if (encoded)
            {
                inputMode = 0;
                state = 334;
            }
            else
            {
                state = 335;
            }
        }
        this.encoded = encoded;
        this.kind = kind;
        int labelWidth = 0;
        if (label != null && label.length() > 0)
        {
            // The label takes room from the left of the area. For a 30 px label, x grows by 34 and
            // width shrinks by 34. The passed Rect object itself is changed, so the caller sees
            // the shift too.
            labelWidth = 4 + Utils.textWidth(label, 0);
        }
        area.x += labelWidth;
        area.width -= labelWidth;
        textWidth = area.width - 4;
        if (text == null)
        {
            this.text = "";
        }
        else
        {
            this.text = text;
        }
        if (encoded)
        {
            // Decoding runs after the null check, so it always receives a non-null string.
            this.text = Utils.decode(this.text);
        }
        this.area = area;
        this.fontId = fontId;
        this.editable = editable;
        this.owner = owner;
        this.type = type;
        this.multiline = multiline;
        this.label = label;
        // Rows of text that fit inside the 2 px padding; with a height of 40 and a font 12 px
        // high, (40 - 4) / 12 = 3.
        this.visibleLines = (area.height - 4) / Utils.fontHeights[fontId];
        initKeyTable(kind);
        if (kind == 0)
        {
            cursor = this.text.length();
        }
        // Runs last because wrapping and cursor placement need text, fontId, textWidth and
        // multiline already set.
        layout();
    }

    /**
     * Columns 48 to 57 are the MIDP key codes of keys 0 to 9. Each string lists the characters
     * that repeated presses step through, ending with the digit itself.
     */
    private void initKeyTable(byte kind)
    {
        if (kind == 1)
        {
            keyTable[1][49] = " .,-?!();1";
            keyTable[1][50] = "АБВГ2";
            keyTable[1][51] = "ДЕЖЗ3";
            keyTable[1][52] = "ИЙКЛ4";
            keyTable[1][53] = "МНОП5";
            keyTable[1][54] = "РСТУ6";
            keyTable[1][55] = "ФХЦЧ7";
            keyTable[1][56] = "ШЩЪЫ8";
            keyTable[1][57] = "ЬЭЮЯ9";
            keyTable[1][48] = "0";
            keyTable[0][49] = " .,-?!();1";
            keyTable[0][50] = "ABC2";
            keyTable[0][51] = "DEF3";
            keyTable[0][52] = "GHI4";
            keyTable[0][53] = "JKL5";
            keyTable[0][54] = "MNO6";
            keyTable[0][55] = "PQRS7";
            keyTable[0][56] = "TUV8";
            keyTable[0][57] = "WXYZ9";
            keyTable[0][48] = "0";
            keyTable[2][49] = " .,-?!();1";
            keyTable[2][50] = "абвг2";
            keyTable[2][51] = "дежз3";
            keyTable[2][52] = "ийкл4";
            keyTable[2][53] = "мноп5";
            keyTable[2][54] = "рсту6";
            keyTable[2][55] = "фхцч7";
            keyTable[2][56] = "шщъы8";
            keyTable[2][57] = "ьэюя9";
            keyTable[2][48] = "0";
            keyTable[3][49] = " .,-?!();1";
            keyTable[3][50] = "abc2";
            keyTable[3][51] = "def3";
            keyTable[3][52] = "ghi4";
            keyTable[3][53] = "jkl5";
            keyTable[3][54] = "mno6";
            keyTable[3][55] = "pqrs7";
            keyTable[3][56] = "tuv8";
            keyTable[3][57] = "wxyz9";
            keyTable[3][48] = "0";
        }
        else
        {
            keyTable[1][49] = "1";
            keyTable[1][50] = "2";
            keyTable[1][51] = "3";
            keyTable[1][52] = "4";
            keyTable[1][53] = "5";
            keyTable[1][54] = "6";
            keyTable[1][55] = "7";
            keyTable[1][56] = "8";
            keyTable[1][57] = "9";
            keyTable[1][48] = "0+";
            keyTable[0][49] = "1";
            keyTable[0][50] = "2";
            keyTable[0][51] = "3";
            keyTable[0][52] = "4";
            keyTable[0][53] = "5";
            keyTable[0][54] = "6";
            keyTable[0][55] = "7";
            keyTable[0][56] = "8";
            keyTable[0][57] = "9";
            keyTable[0][48] = "0+";
        }
    }

    /**
     * Rewraps or truncates the text, places the cursor, commits a finished multi-tap character and
     * then runs the pending command. insertChar calls it again after each edit.
     */
    public synchronized void layout()
    {
        if (multiline)
        {
            lineBreaks = new Vector();
            lines = Utils.splitLines(text, fontId, textWidth, lineBreaks);
            // Adding the 5 px bar narrows the wrap width, so the method calls itself to rewrap at
            // the new width. The next branch removes the bar once the lines fit again. With 40 px
            // height and 12 px lines, 3 lines need 36 px and fit in 36, but 4 lines need 48.
            if (scrollBar == null && lines.length * Utils.fontHeights[fontId] > area.height - 4)
            {
                scrollBar = new ScrollBar(new Rect(area.x + area.width - 5, area.y, 5, area.height));
                textWidth = area.width - 4 - 7;
                layout();
            }
            else if ((scrollBar != null) && ((lines.length * Utils.fontHeights[fontId]) <= (area.height - 4)))
            {
                scrollBar = null;
                textWidth = area.width - 4;
                layout();
            }
            if (scrollBar != null)
            {
                scrollBar.update(lines.length, visibleLines, topLine);
            }
        }
        else
        {
            // A single-line field keeps only what fits, so characters past the width are dropped
            // from text itself.
            if (Utils.textWidth(text, fontId) > textWidth)
            {
                text = Utils.truncate(text, fontId, textWidth, false);
            }
        }
        if (editable)
        {
            updateCursor();
            int ch;
            // The popup yields -1 until it has a character ready; a real character is inserted at
            // the cursor.
            if (popup.pending &&
                    (ch = popup.poll()) != -1)
            {
                insertChar((char)ch);
            }
        }
        processCommand();
    }

    public void paint(Graphics g)
    {
        int oldColor = g.getColor();
        g.setColor(backgroundColor);
        // Only editable-type fields get a background, and only while focused; labels stay
        // transparent.
        if (focused && (type != TYPE_LABEL))
        {
            g.fillRect(area.x, area.y, area.width, area.height);
        }
        if (hint != null)
        {
            Utils.drawText(g, MainCanvas.skin.rects[243].width + 2,
                    MainCanvas.skin.rects[243].height - Utils.fontHeights[1] >> 1,
                    hint, 1);
        }
        if (type == TYPE_LABEL)
        {
            // A scrollable label shows skin frames 348 and 349 at the left and right screen edges
            // as left/right indicators, placed above the height of skin rect 258.
            if (scrollable)
            {
                int scrollY =
                        MainCanvas.screenHeight - MainCanvas.skin.rects[258].height - MainCanvas.skin.rects[348].height - 2;
                Utils.drawFrame(g, MainCanvas.skin, 348, 0, scrollY);
                Utils.drawFrame(g, MainCanvas.skin, 349, MainCanvas.screenWidth - MainCanvas.skin.rects[349].width, scrollY);
            }
        }
        // The label sits in the space the constructor cut from the area, its right edge 2 px left
        // of area.x.
        Utils.drawText(g, area.x - 2 - Utils.textWidth(label, 0),
                area.y + (area.height - Utils.fontHeights[fontId] >> 1), label, 0);
        if (multiline)
        {
            if (lines != null)
            {
                lastLine = Utils.drawLines(g, lines, area.x + 2, area.y + 2, area.height - 4, fontId, topLine);
                if (editable)
                {
                    // Each paint moves topLine by at most one line toward the cursor, so a jump of
                    // several lines scrolls over several frames. The last branch pulls the view up
                    // when the cursor is on the final line and empty rows remain below it.
                    if ((currentLine > lastLine) && (currentLine - topLine + 1 > visibleLines))
                    {
                        topLine++;
                        updateCursor();
                    }
                    else if (currentLine < topLine)
                    {
                        topLine--;
                        updateCursor();
                    }
                    else if (currentLine == lines.length - 1 && lastLine - topLine + 1 < visibleLines)
                    {
                        topLine--;
                        if (topLine < 0)
                        {
                            topLine = 0;
                        }
                        updateCursor();
                    }
                }
            }
            if (scrollBar != null)
            {
                if (focused)
                {
                    scrollBar.paint(g);
                }
            }
        }
        else
        {
            Utils.drawText(g, area.x + 2, area.y + 2, text, fontId);
        }
        if (focused && editable)
        {
            g.setColor(0);
            // The cursor is hidden for 400 ms after blinkTime and shown until 800 ms, when the
            // cycle restarts. keyPressed backdates blinkTime by 400 so a keystroke shows the
            // cursor at once.
            if (blinkTime + 400 < MainCanvas.frameTime)
            {
                g.drawRect(area.x + cursorX,
                        area.y + cursorY,
                        1, 2 + Utils.fontHeights[fontId]);
                if (blinkTime + 800 < MainCanvas.frameTime)
                {
                    blinkTime = MainCanvas.frameTime;
                }
            }
        }
        // The colour is restored before the popup is painted, so the popup draws over the field
        // with its own colours.
        g.setColor(oldColor);
        if (popup.pending)
        {
            popup.paint(g);
        }
    }

    public void setFocused(boolean focused)
    {
        this.focused = focused;
        // Clearing the command stops a key held in one field from acting in the field that takes
        // focus.
        command = CMD_NONE;
    } //setFocused

    public final boolean isFocused()
    {
        return focused;
    }

    /**
     * A single-line field counts as being on its last line, so moving down always leaves it when
     * prevField is set.
     */
    private boolean isLastLine()
    {
        if (multiline)
        {
            if (currentLine == lines.length - 1)
            {
                return true;
            }
            return false;
        }
        return true;
    }

    private boolean isFirstLine()
    {
        if (currentLine == 0)
        {
            return true;
        }
        return false;
    }

    private void moveCursorForward()
    {
        lastKeyTime = MainCanvas.frameTime;
        cursor++;
        updateCursor();
    }

    private void moveCursorBackward()
    {
        lastKeyTime = MainCanvas.frameTime;
        cursor--;
        updateCursor();
    }

    /**
     * A read-only field scrolls instead of moving a cursor. An editable field leaves for prevField
     * from its last line, or otherwise moves to the next line near the same x position.
     */
    private void moveCursorDown()
    {
        lastKeyTime = MainCanvas.frameTime;
        if (!editable)
        {
            if (lastLine != lines.length - 1)
            {
                topLine++;
            }
            return;
        }

        if (isLastLine() && (prevField != null))
        {
            setFocused(false);
            prevField.setFocused(true);
            return;
        }
        int startX = cursorX;
        // A cursor near the left edge aims for x 10 on the next line, so it lands about one
        // character in rather than at the line start.
        if (startX < 10)
        {
            startX = 10;
        }

        if (isLastLine())
        {
            // With no line below and no field to pass focus to, the cursor jumps to the end of the
            // text.
            cursor = text.length();
            updateCursor();
        }
        else
        {
            cursor = lineStart(currentLine + 1);
            updateCursor();
            int direction;
            if (startX - cursorX > 0)
            {
                direction = 1;
            }
            else if (startX - cursorX < 0)
            {
                direction = -1;
            }
            else
            {
                return;
            }
            // step along the new line until the cursor reaches the old column, stepping back
            // once if it runs off the line, as moveCursorUp does
            int savedLine = currentLine;
            while (savedLine == currentLine && (startX - cursorX) * direction > 0 && cursor != text.length())
            {
                cursor += direction;
                updateCursor();
            }
            if (savedLine != currentLine)
            {
                cursor -= direction;
                updateCursor();
            }
        }
    }

    /**
     * Mirrors moveCursorDown but moves upward, and passes focus to nextField from the first line.
     */
    private void moveCursorUp()
    {
        lastKeyTime = MainCanvas.frameTime;
        if (!editable)
        {
            if (topLine > 0)
            {
                topLine--;
            }
            return;
        }


        if (isFirstLine() && (nextField != null))
        {
            setFocused(false);
            nextField.setFocused(true);
            return;
        }

        if (currentLine == 0)
        {
            // On the first line, startX is read after this update, so direction comes out 0 and
            // the method returns with the cursor at 0.
            cursor = 0;
            updateCursor();
        }
        else
        {
            // updateCursor is deliberately not called yet: startX below still reads the x position
            // of the old line.
            cursor = lineStart(currentLine - 1);
        }

        int startX = cursorX;
        updateCursor();
        int direction;
        if (startX - cursorX > 0)
        {
            direction = 1;
        }
        else if (startX - cursorX < 0)
        {
            direction = -1;
        }
        else
        {
            return;
        }

        int savedLine = currentLine;
        while (savedLine == currentLine && (startX - cursorX) * direction > 0 && cursor != text.length())
        {
            // savedLine is refreshed before each step, so the loop exits right after a step that
            // changes line, and the step back below undoes it.
            savedLine = currentLine;
            cursor += direction;
            updateCursor();
        }
        if (savedLine != currentLine)
        {
            cursor -= direction;
            updateCursor();
        }

    }

    /**
     * The first cursor position on the line: each line before it is followed by one consumed
     * separator, and a line after a cut starts one further in, as the cut itself ends the line
     * above.
     */
    private int lineStart(int line)
    {
        int start = 0;
        for (int i = 0; i < line; i++)
        {
            // For "ab cd" wrapped to "ab" and "cd", lineStart(1) is 2 + 1 = 3, the index of 'c'.
            start += lines[i].length() + 1;
            if (i < line - 1 && lineBreaks.contains(new Integer(i)))
            {
                start--;
            }
        }
        return start;
    }

    /**
     * Maps cursor to a line and pixel position. Before a given line, line - breaks separators were
     * consumed, so the character count across lines is cursor - line + breaks.
     */
    private void updateCursor()
    {
        if (cursor < 0)
        {
            cursor = 0;
        }
        else if (cursor > text.length())
        {
            cursor = text.length();
        }

        // Before layout has produced lines, the cursor is reset to the top-left corner.
        if (multiline && (lines == null))
        {
            cursor = 0;
            cursorX = 2;
            cursorY = 2;
            return;
        }

        int prevWidth = 0;
        int width = 0;

        if (multiline)
        {
            int lineIdx = 0;
            int breaks = 0;
            for (int line = 0; line < lines.length; line++)
            {
                width += lines[line].length();
                // Entries of lineBreaks are read with one running index, so they match only when
                // they are stored in ascending order.
                if (lineBreaks != null &&
                        lineBreaks.size() > lineIdx &&
                        ((Integer)lineBreaks.elementAt(lineIdx)).intValue() == line - 1)
                {
                    breaks++;
                    lineIdx++;
                }
                if (width >= cursor - line + breaks)
                {
                    currentLine = line;
                    cursorY = 2 + (line - topLine) *
                            Utils.fontHeights[fontId] - 1;
                    cursorX = 2 +
                            Utils.textWidth(lines[line].substring(0, cursor - line + breaks - prevWidth),
                                    fontId);
                    break;
                }
                prevWidth = width;
            }
        }
        else
        {
            currentLine = 0;
            cursorY = 1;
            // A single-line field has no wrapping, so x is simply the width of the text before the
            // cursor.
            cursorX = 2 + Utils.textWidth(text.substring(0, cursor), fontId);
        }
    }

    /**
     * Inserts at the cursor, advances past the new character, then rewraps through layout.
     */
    private void insertChar(char ch)
    {
        String part1 = text.substring(0, cursor);
        String part2 = text.substring(cursor, text.length());
        text = part1 + ch + part2;
        moveCursorForward();
        layout();
    } //insert

    /**
     * Removes the character before the cursor, like backspace; at position 0 it does nothing. Both
     * branches drop the character at cursor - 1.
     */
    public final void deleteChar()
    {
        if (cursor == 0)
        {
            return;
        }
        if (cursor == text.length())
        {
            text = text.substring(0, text.length() - 1);
        }
        else
        {
            String part1 = text.substring(0, cursor - 1);
            String part2 = text.substring(cursor, text.length());
            text = part1 + part2;
        }
        moveCursorBackward();
        layout();
    } //deleteChar()

    protected synchronized void keyPressed(int keyCode, int gameAction)
    {
        // Resetting repeatDelay to 0 lets processCommand act on the first frame after the press.
        // Backdating blinkTime makes the cursor visible right away.
        blinkTime = MainCanvas.frameTime - 400;
        lastKeyTime = MainCanvas.frameTime;
        repeatDelay = 0;
        switch (keyCode)
        {
            // Key codes -1 and -4 are treated as the left and right soft keys.
            case -1:
                command = CMD_LEFT_SOFT;
                return;
            case -4:
                command = CMD_RIGHT_SOFT;
                return;
            // Star and pound switch input mode only in editable fields; otherwise they fall
            // through to the game-action handling below.
            case Canvas.KEY_POUND:
            case Canvas.KEY_STAR:
                if (type == TYPE_LABELED_EDIT)
                {
                    command = CMD_MODE;
                    return;
                }
        }
        if (type == TYPE_LABELED_EDIT)
        {
            // Any key with characters in the current table row drives multi-tap. A first press
            // opens a popup with the key's characters. Another press of a key with the same
            // characters advances the popup. A press of a different key first commits the shown
            // character.
            if (keyCode >= 0 && keyCode < keyTable[inputMode].length && (keyTable[inputMode][keyCode] != null))
            {
                if (!popup.pending)
                {
                    popup = new TextTicker(keyTable[inputMode][keyCode], fontId,
                            MainCanvas.skin.rects[244].height - MainCanvas.skin.rects[250].height >> 1, (byte) 1);
                    layout();
                    return;
                }
                else if (popup.pending && popup.text.equals(keyTable[inputMode][keyCode]))
                {
                    popup.advance();
                    return;
                }
                else if (popup.pending && !popup.text.equals(keyTable[inputMode][keyCode]))
                {
                    insertChar((char) popup.takeChar());
                    popup = new TextTicker(keyTable[inputMode][keyCode], fontId,
                            MainCanvas.skin.rects[244].height - MainCanvas.skin.rects[250].height >> 1, (byte) 1);
                    layout();
                    return;
                }
            }
        }
        // Any other key commits a pending multi-tap character before its own action, so pressing
        // right after typing keeps the letter.
        if (popup.pending)
        {
            insertChar((char) popup.takeChar());
        }
        switch (gameAction)
        {
            case Canvas.UP:
                command = CMD_UP;
                return;
            case Canvas.DOWN:
                command = CMD_DOWN;
                return;
            case Canvas.LEFT:
                command = CMD_LEFT;
                return;
            case Canvas.RIGHT:
                command = CMD_RIGHT;
                return;
            case Canvas.FIRE:
                command = CMD_FIRE;
        }
    } //keyPressed

    /**
     * Held directions repeat only while the key stays down, because releasing it clears the
     * command.
     */
    protected void keyReleased(int keyCode, int gameAction)
    {
        command = CMD_NONE;
    } //keyReleased


    /**
     * One-shot commands clear themselves before acting. Direction commands stay set and fire
     * whenever the time since the last move exceeds repeatDelay.
     */
    public final void processCommand()
    {
        if (command != CMD_NONE)
        {
            if (command == CMD_LEFT_SOFT)
            {
                command = CMD_NONE;
                owner.handleSoftKey((byte) 0);
                return;
            }
            if (command == CMD_MODE)
            {
                command = CMD_NONE;
                // cycle through the input modes
                if (kind == TYPE_LABELED_EDIT)
                {
                    if (inputMode == 1)
                    {
                        inputMode = 2;
                        state = 338;
                        return;
                    }
                    if (inputMode == 2)
                    {
                        inputMode = 0;
                        state = 334;
                        return;
                    }
                    if (inputMode == 0)
                    {
                        inputMode = 3;
                        state = 337;
                        return;
                    }
                    if (inputMode == 3)
                    {
                        if (encoded)
                        {
                            inputMode = 0;
                            state = 334;
                            return;
                        }
                        inputMode = 1;
                        state = 335;
                        return;
                    }
                }
            }
            else if (command == CMD_DOWN)
            {
                if (MainCanvas.frameTime - lastKeyTime > repeatDelay)
                {
                    // After a press, the first move happens once frameTime passes lastKeyTime. The
                    // next move comes 1000 ms later, then every 150 ms, because each move resets
                    // lastKeyTime.
                    repeatDelay = (repeatDelay == 0) ? 1000 : 150;
                    moveCursorDown();
                    return;
                }
            }
            else if (command == CMD_UP)
            {
                if (MainCanvas.frameTime - lastKeyTime > repeatDelay)
                {
                    repeatDelay = (repeatDelay == 0) ? 1000 : 150;
                    moveCursorUp();
                    return;
                }
            }
            else if (command == CMD_RIGHT_SOFT)
            {
                command = CMD_NONE;
                owner.handleSoftKey((byte) 2);
                return;
            }
            else if (command == CMD_RIGHT)
            {
                if (MainCanvas.frameTime - lastKeyTime > repeatDelay)
                {
                    repeatDelay = (repeatDelay == 0) ? 1000 : 150;
                    // In an editable-type field the right and left keys move the cursor. In a
                    // scrollable label they ask the owner to show the next or previous text.
                    if (type != TYPE_LABEL)
                    {
                        moveCursorForward();
                        return;
                    }
                    if (scrollable)
                    {
                        owner.showNextText();
                        return;
                    }
                }
            }
            else if (command == CMD_LEFT)
            {
                if (MainCanvas.frameTime - lastKeyTime > repeatDelay)
                {
                    repeatDelay = (repeatDelay == 0) ? 1000 : 150;
                    if (type != TYPE_LABEL)
                    {
                        moveCursorBackward();
                        return;
                    }
                    if (scrollable)
                    {
                        owner.showPreviousText();
                        return;
                    }
                }
            }
            else if (command == CMD_FIRE)
            {
                command = CMD_NONE;
                owner.handleSoftKey((byte) 1);
                return;
            }
        }
    } //processCommand
}
