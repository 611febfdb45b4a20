package RENTENO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Shared helpers: skin packs and drawing, fonts and text layout, the string table, the record
 * store and resource streams.
 */
public final class Utils {
    static Skin skin;
    // Font ids 0, 1 and 2: small plain, small bold, medium plain
    static Font[] fonts;
    static int[] fontHeights;
    // The main menu, then the texts of each of its categories, from the string table
    static String[][] groups;
    private static Hashtable strings = new Hashtable();
    // Pack name to a table of its entries, and "pack/image" to a decoded image or a skin
    private static Hashtable packs = new Hashtable();
    private static Hashtable images = new Hashtable();
    private static Hashtable skins = new Hashtable();
    private static DataInputStream storeIn;
    private static ByteArrayOutputStream storeBytes;
    private static DataOutputStream storeOut;

    private Utils() {
    }

    public static void applySkin() {
        // The order fixes the font ids 0 to 2 that callers pass around.
        fonts = new Font[] {Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
                Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL),
                Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM)};
        fontHeights = new int[fonts.length];
        for (int i = 0; i < fonts.length; i++) {
            fontHeights[i] = fonts[i].getHeight();
        }
    }

    /**
     * Pack format: readLength entry count, then per entry readString name, readLength size and
     * that many bytes.
     */
    public static void openPack(String name) {
        // A pack is read once; later calls reuse its table.
        if (packs.get(name) != null) {
            return;
        }
        Hashtable entries = new Hashtable();
        DataInputStream in = openStream("/" + name);
        try {
            for (int n = readLength(in); n > 0; n--) {
                String entry = readString(in);
                byte[] data = new byte[readLength(in)];
                in.readFully(data);
                entries.put(entry, data);
            }
            in.close();
        } catch (IOException e) {
        }
        // A read error keeps the entries read so far, and the pack is stored either way, so it is
        // not read again.
        packs.put(name, entries);
    }

    public static Image loadPackImage(String pack, String image) {
        Image img = (Image) images.get(pack + "/" + image);
        if (img == null) {
            // The pack must already be open and hold the entry; each image is decoded only once.
            byte[] data = (byte[]) ((Hashtable) packs.get(pack)).get(image);
            img = Image.createImage(data, 0, data.length);
            images.put(pack + "/" + image, img);
        }
        return img;
    }

    /**
     * The rect table of image "x.png" is the pack entry "x.png.rects": readLength rect count, then
     * per rect readShort x, y, width and height.
     */
    public static Skin loadSkin(String pack, String image) {
        byte[] table = (byte[]) ((Hashtable) packs.get(pack)).get(image + ".rects");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(table));
        Rect[] rects = null;
        try {
            // On a read error, rects stays null or holds null entries past the last one read, and
            // the skin is still made.
            rects = new Rect[readLength(in)];
            for (int i = 0; i < rects.length; i++) {
                rects[i] = new Rect(readShort(in), readShort(in), readShort(in), readShort(in));
            }
        } catch (IOException e) {
        }
        Skin loaded = new Skin(loadPackImage(pack, image), rects, pack, image);
        // Replaces any skin loaded earlier under the same name.
        skins.put(pack + "/" + image, loaded);
        return loaded;
    }

    public static void loadSkin(String pack) {
        openPack(pack);
        for (Enumeration e = ((Hashtable) packs.get(pack)).keys(); e.hasMoreElements();) {
            String entry = (String) e.nextElement();
            if (entry.endsWith(".png")) {
                // Every ".png" entry needs a matching ".rects" entry in the same pack.
                loadSkin(pack, entry);
            }
        }
    }

    public static Skin findSkin(String pack, String image) {
        return (Skin) skins.get(pack + "/" + image);
    }

    public static void useSkin(String pack, String image) {
        skin = findSkin(pack, image);
    }

    public static void drawFrame(Graphics g, Skin skin, int rect, int x, int y) {
        drawSkin(g, skin, rect, x, y);
    }

    /**
     * The low 13 bits of the 16-bit word select the rect, the top 3 bits are the MIDP transform.
     */
    public static void drawSkin(Graphics g, Skin skin, int rectAndTransform, int x, int y) {
        // For example, 0x4005 draws rect 5 with transform 2.
        Rect r = skin.rects[rectAndTransform & 0x1FFF];
        // Rects of zero size draw nothing.
        if (r.width > 0 && r.height > 0) {
            g.drawRegion(skin.image, r.x, r.y, r.width, r.height, rectAndTransform >> 13 & 7, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Left cap, middle tiles, right cap. The last tile is pulled back so it ends at the right cap.
     */
    public static void drawPanel(Graphics g, int x, int y, int width, int left, int middle, int right) {
        // Uses the current skin from useSkin. For example, with x 0, width 50, caps 4 wide and
        // tiles 10 wide, end is 46 and tiles go at 4, 14, 24 and 34, and the fifth at min(44, 36)
        // = 36.
        int end = x + width - skin.rects[right].width;
        int tileWidth = skin.rects[middle].width;
        for (int tileX = x + skin.rects[left].width; tileX < end; tileX += tileWidth) {
            drawFrame(g, skin, middle, Math.min(tileX, end - tileWidth), y);
        }
        // Caps go last, so they lie over any tile that reaches under them when the middle is
        // narrower than one tile.
        drawFrame(g, skin, left, x, y);
        drawFrame(g, skin, right, end, y);
    }

    public static int textWidth(String s, int font) {
        return fonts[font].stringWidth(s);
    }

    public static void drawText(Graphics g, int x, int y, String s, int font) {
        g.setFont(fonts[font]);
        // Text is always black.
        g.setColor(0);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Cuts text into lines no wider than width. A line ends at a space or '\n', which is consumed,
     * or inside a word wider than the line; such a cut consumes nothing and the index of the line
     * it ends goes into lineBreaks. Joining the lines again, with the consumed characters, gives
     * the text back.
     */
    public static String[] splitLines(String text, int font, int width, Vector lineBreaks) {
        Vector lines = new Vector();
        int start = 0;
        while (true) {
            int end = start;
            int lastSpace = -1;
            // Grows the line while the characters from start through end still fit in width.
            while (end < text.length() && text.charAt(end) != '\n'
                    && fonts[font].substringWidth(text, start, end + 1 - start) <= width) {
                if (text.charAt(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            // The rest fits, so it becomes the last line, which may be empty: "" gives {""}, and a
            // trailing '\n' gives a final empty line.
            if (end == text.length()) {
                lines.addElement(text.substring(start));
                break;
            }
            // Backs up to the last space so the word moves whole to the next line; that space is
            // then consumed.
            if (text.charAt(end) != '\n' && text.charAt(end) != ' ' && lastSpace >= 0) {
                end = lastSpace;
            }
            if (text.charAt(end) == '\n' || text.charAt(end) == ' ') {
                lines.addElement(text.substring(start, end));
                start = end + 1;
            } else {
                // one word is wider than the line: cut it, at least one character a line
                if (end == start) {
                    // Even one character wider than width still makes a line, so the loop always
                    // advances; such a line is wider than width.
                    end++;
                }
                lines.addElement(text.substring(start, end));
                if (lineBreaks != null) {
                    lineBreaks.addElement(new Integer(lines.size() - 1));
                }
                // A cut consumes nothing, so the next line starts at the cut.
                start = end;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Draws lines from topLine while a whole line fits in height; returns the last line drawn.
     */
    public static int drawLines(Graphics g, String[] lines, int x, int y, int height, int font, int topLine) {
        int last = topLine - 1;
        // Only whole lines are drawn. When none fits, or topLine is past the end, the result is
        // topLine - 1.
        for (int i = topLine; i < lines.length && (i - topLine + 1) * fontHeights[font] <= height; i++) {
            drawText(g, x, y + (i - topLine) * fontHeights[font], lines[i], font);
            last = i;
        }
        return last;
    }

    /**
     * The longest start of text that fits in width; with ellipsis, a cut start ends in "...".
     */
    public static String truncate(String text, int font, int width, boolean ellipsis) {
        if (textWidth(text, font) <= width) {
            return text;
        }
        String tail = ellipsis ? "..." : "";
        int tailWidth = textWidth(tail, font);
        int n = 0;
        // When not even one character fits beside the tail, only the tail is returned.
        while (n < text.length() && fonts[font].substringWidth(text, 0, n + 1) + tailWidth <= width) {
            n++;
        }
        return text.substring(0, n) + tail;
    }

    /**
     * String table: UTF-8 lines in groups parted by an empty line. The first group holds the
     * interface strings as "id=text", the second the main menu, and each further one the texts of
     * the menu's category at that position, a text a line. Progress rises with each group read
     * and reaches MainCanvas.progressMax at the end.
     */
    public static void loadStrings(MIDlet midlet, MainCanvas canvas, String name) {
        String text = "";
        try {
            DataInputStream in = openStream(name);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The whole file is gathered first because UTF-8 characters span several bytes and
            // cannot be decoded in pieces.
            for (int b = in.read(); b != -1; b = in.read()) {
                bytes.write(b);
            }
            in.close();
            text = new String(bytes.toByteArray(), "UTF-8");
        } catch (IOException e) {
        }
        // Ends the last line and closes the last group with an empty line.
        text += "\n\n";
        Vector group = new Vector();
        Vector groupList = new Vector();
        int end;
        for (int start = 0; (end = text.indexOf('\n', start)) >= 0; start = end + 1) {
            String line = text.substring(start, end);
            if (line.length() > 0) {
                group.addElement(line);
            } else if (group.size() > 0) {
                String[] items = new String[group.size()];
                group.copyInto(items);
                group.removeAllElements();
                groupList.addElement(items);
                // For example, with progressMax 100 and a group closing at character 500 of 1000,
                // progress is 50.
                canvas.setProgress(MainCanvas.progressMax * end / text.length());
            }
        }
        String[] ids = (String[]) groupList.elementAt(0);
        for (int i = 0; i < ids.length; i++) {
            int split = ids[i].indexOf('=');
            // Each line needs an integer before its first '='; everything after that '=' is kept,
            // further '=' included.
            strings.put(new Integer(Integer.parseInt(ids[i].substring(0, split))), ids[i].substring(split + 1));
        }
        // groups[0] is the main menu and groups[i + 1] holds the texts of its category i, as
        // ListPanel mode 1 reads them.
        groups = new String[groupList.size() - 1][];
        for (int i = 0; i < groups.length; i++) {
            groups[i] = (String[]) groupList.elementAt(i + 1);
        }
        canvas.setProgress(MainCanvas.progressMax);
    }

    public static String getString(int id) {
        return (String) strings.get(new Integer(id));
    }

    /**
     * Reads the record into memory and closes the store at once, so that a broken record can be
     * deleted while it is read. False when the store or the record is absent.
     */
    public static boolean openStore(String name, int record) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                // Record ids in a record store start at 1.
                storeIn = new DataInputStream(new ByteArrayInputStream(store.getRecord(record)));
            } finally {
                store.closeRecordStore();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // A string array is stored as its length, then each string
    public static String[] readStrings() throws IOException {
        // Reads must follow the order in which the values were written.
        String[] result = new String[storeIn.readInt()];
        for (int i = 0; i < result.length; i++) {
            result[i] = storeIn.readUTF();
        }
        return result;
    }

    public static boolean readBoolean() throws IOException {
        return storeIn.readBoolean();
    }

    public static void closeStore() {
        // Only drops the buffer; openStore already closed the store.
        storeIn = null;
    }

    public static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException e) {
        }
    }

    public static void beginWrite() {
        // Starts a new buffer; saveStore writes whatever was written into it since.
        storeBytes = new ByteArrayOutputStream();
        storeOut = new DataOutputStream(storeBytes);
    }

    public static void writeStrings(String[] a) throws IOException {
        storeOut.writeInt(a.length);
        for (int i = 0; i < a.length; i++) {
            storeOut.writeUTF(a[i]);
        }
    }

    public static void writeBoolean(boolean b) throws IOException {
        storeOut.writeBoolean(b);
    }

    /**
     * Creates or replaces the record with what was written since beginWrite.
     */
    public static void saveStore(String name, int record) throws IOException {
        byte[] data = storeBytes.toByteArray();
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                // A store with fewer records than record gets the data as a new record; otherwise
                // record is overwritten.
                if (store.getNumRecords() < record) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(record, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            // Callers handle one exception type; only the message is kept.
            throw new IOException(e.getMessage());
        }
    }

    public static DataInputStream openStream(String name) {
        InputStream in = Utils.class.getResourceAsStream(name);
        // null when there is no such resource.
        return in == null ? null : new DataInputStream(in);
    }

    public static int readLength(DataInputStream in) throws IOException {
        return in.readInt();
    }

    public static String readString(DataInputStream in) throws IOException {
        return in.readUTF();
    }

    public static short readShort(DataInputStream in) throws IOException {
        return in.readShort();
    }

    public static short readShortAt(byte[] data, int offset) {
        // Big-endian and signed. The low byte is masked so its sign does not spread: 0x01, 0xFF
        // gives 511, not -1.
        return (short) (data[offset] << 8 | data[offset + 1] & 255);
    }

    public static int toUnsigned(byte b) {
        // For example, -1 gives 255.
        return b & 255;
    }

    /**
     * Never reached: every FormItem is built with encoded false. Returns s as it is.
     */
    public static String decode(String s) {
        return s;
    }
}
