/*
 * Loads animation sheets from streams and draws their animations over time. load reads each sheet
 * once, keeps a per-name reference count, and stores its animations both by name in sheets and in
 * file order in sequences, so a part can borrow from a sibling by index. draw turns elapsed time
 * into a frame at 50 time units per frame and keeps the parts whose visibility bit is set for that
 * frame. It places each part at offsets interpolated from its key tracks, relative to an optional
 * anchor part. A part draws a skin rectangle, a sibling's part or another named animation; the
 * static tables and the key caches written into each sprite's data are shared by every caller.
 */
package RENTENO;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    /**
     * Last frame index: frames run from 0 to maxFrame, so a non-looping draw finishes once more
     * than maxFrame * 50 time units have elapsed.
     */
    public short maxFrame;
    /**
     * Part records and key tracks addressed through partOffsets and offsets; bytes 3 and 4 of each
     * part record are rewritten during drawing as key caches.
     */
    private byte[] data;
    /**
     * Start of each part record in data: its first byte is the part type and the next two bytes
     * its rect-and-transform value.
     */
    private short[] partOffsets;
    /**
     * Visibility bits, one row of ((maxFrame + 1) >> 3) + 1 bytes per part.
     */
    private byte[] mask;
    /**
     * Two data positions per part: its x and y key tracks, or, for type-5 parts, the bytes holding
     * the sibling index and the sibling's part index.
     */
    private short[] offsets;
    /**
     * Selects the key format read by interpolate: four-byte keys with a 16-bit time when set, and
     * two signed bytes (time, value) otherwise.
     */
    private boolean loop;
    /**
     * Part whose interpolated offset is subtracted from the draw position; negative means none.
     */
    private short currentPart = -1;
    /**
     * Time base used when draw gets a negative start time; -1 means the next draw sets it to its
     * current time.
     */
    private int lastTime;
    /**
     * All animations of the same sheet in file order; every one of them shares this array.
     */
    private Sprite[] siblings;
    private Skin skin;
    /**
     * Sheet name to a table of animation name to Sprite.
     */
    private static Hashtable sheets = new Hashtable(10);
    /**
     * Sheet name to its animations in file order.
     */
    private static Hashtable sequences = new Hashtable(10);
    /**
     * Sheet name to its load count, stored as a Byte and read back unsigned.
     */
    private static Hashtable refCounts = new Hashtable(10);
    private static Image shadowImage;

    /**
     * Clears the key caches of every part and sets the time base to -1, so the next draw starts
     * the animation from its own current time.
     */
    public static void reset(Sprite sprite) {
        resetState(sprite, -1);
    }

    private static void resetState(Sprite sprite, long startTime) {
        int time = (int) startTime;
        int partCount = sprite.partOffsets.length;

        for (int i = 0; i < partCount; i++) {
            short partStart = sprite.partOffsets[i];
            sprite.data[partStart + 3] = 0;
            sprite.data[partStart + 4] = 0;
            sprite.lastTime = time;
        }

    }

    /**
     * The sheet must already be in sequences.
     */
    private static void resetByName(String name, long startTime) {
        Sprite[] siblings = (Sprite[]) sequences.get(name);

        for (int i = 0; i < siblings.length; i++) {
            resetState(siblings[i], startTime);
        }

    }

    /**
     * A non-negative spriteStartTime is used as the start time; otherwise the sprite's own time
     * base is used. Returns true only when loop is false and the last frame has been passed, and
     * that frame is then shown. For example, maxFrame 9 and elapsed 620 give frame 12, which wraps
     * to 2 when looping and otherwise stays at 9 with true returned.
     */
    public static boolean draw(Graphics g, Sprite sprite, int x, int y, long currentTime,
                               long spriteStartTime, boolean loop, boolean drawShadow) {
        boolean finished = false;
        int startTime = spriteStartTime < 0 ? sprite.lastTime : (int) spriteStartTime;

        // The first draw after a reset fixes the time base at now, so with a negative start time
        // elapsed begins at 0.
        if (sprite.lastTime < 0) {
            sprite.lastTime = (int) currentTime;
            if (spriteStartTime < 0) {
                startTime = sprite.lastTime;
            }
        }

        int now = (int) currentTime;
        int elapsed = now - startTime;

        int frame = elapsed / 50;
        // subFrame is the position inside the frame; it only refines interpolation between keys.
        int subFrame = elapsed % 50;

        short maxFrame = sprite.maxFrame;

        if (elapsed > maxFrame * 50) {
            if (loop) {
                frame %= maxFrame + 1;
            } else {
                frame = maxFrame;
                finished = true;
            }
        }

        int offsetX = 0;
        int offsetY = 0;
        int currentPart;

        // The anchor part's offset is subtracted from x and y below, so the anchor part itself
        // lands at the given position and the other parts move relative to it.
        if ((currentPart = sprite.currentPart) >= 0) {
            short partOffset = sprite.partOffsets[currentPart];
            int cycle = currentPart << 1;
            short xOffsetPos = sprite.offsets[cycle];
            short yOffsetPos = sprite.offsets[cycle + 1];
            offsetX = interpolate(sprite.data, partOffset + 3, xOffsetPos, frame, subFrame, sprite.loop);
            offsetY = interpolate(sprite.data, partOffset + 4, yOffsetPos, frame, subFrame, sprite.loop);
        }

        if (drawShadow && shadowImage != null) {
            g.drawImage(shadowImage, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
        }

        x -= offsetX;
        y -= offsetY;
        int partCount = sprite.partOffsets.length;

        for (int partIndex = 0; partIndex < partCount; partIndex++) {
            int index = partIndex;
            short maxPartFrame = sprite.maxFrame;
            short partStartPosition = sprite.partOffsets[index];
            byte[] data = sprite.data;
            short[] offsets = sprite.offsets;
            byte[] mask = sprite.mask;
            Sprite source = null;
            boolean sourceLoop = sprite.loop;
            byte partType = sprite.data[partStartPosition];

            // Types 1 and 3 use this sprite's own record; type 5 swaps in a sibling's record,
            // tracks and mask; any other type is skipped.
            switch (partType) {
                case 1:
                case 3:
                    break;
                case 5:
                    // part taken from a sibling animation of the same sheet
                    int cycle = index << 1;
                    // Both offsets are positions of single bytes in this sprite's data: the second
                    // holds the part index within the sibling, the first the sibling's index in
                    // siblings.
                    short xsPos = offsets[cycle];
                    index = data[offsets[++cycle]];
                    byte siblingIndex = data[xsPos];
                    source = sprite.siblings[siblingIndex];
                    sourceLoop = source.loop;
                    partStartPosition = source.partOffsets[index];
                    data = source.data;
                    offsets = source.offsets;
                    mask = source.mask;
                    maxPartFrame = source.maxFrame;
                    break;
                default:
                    continue;
            }

            boolean shouldDraw = false;

            // Frames past the part's own last frame are hidden; for example, maxPartFrame 9 gives
            // two bytes per part, and frame 9 tests bit 64 of the part's second byte.
            if (frame <= maxPartFrame) {
                // one visibility bit per frame, most significant bit first
                int lineWidth = maxPartFrame + 1;
                int bytesPerPart = (lineWidth >> 3) + 1;
                int frameOffset = bytesPerPart * index + (frame >> 3);
                int bitMask = frame % 8;

                switch (bitMask) {
                    case 0:
                        bitMask = 128;
                        break;
                    case 1:
                        bitMask = 64;
                        break;
                    case 2:
                        bitMask = 32;
                        break;
                    case 3:
                        bitMask = 16;
                        break;
                    case 4:
                        bitMask = 8;
                        break;
                    case 5:
                        bitMask = 4;
                        break;
                    case 6:
                        bitMask = 2;
                        break;
                    case 7:
                        bitMask = 1;
                }

                shouldDraw = (mask[frameOffset] & bitMask) != 0;
            }

            if (shouldDraw) {
                int cycle = index << 1;
                short xOffset = offsets[cycle];
                short yOffset = offsets[cycle + 1];
                int xPos = x + interpolate(data, partStartPosition + 3, xOffset, frame, subFrame, sourceLoop);
                int yPos = y + interpolate(data, partStartPosition + 4, yOffset, frame, subFrame, sourceLoop);

                int rectAndTransform;

                // A type-5 part keeps its own rect-and-transform value; only its position and
                // visibility come from the sibling.
                if (source == null) {
                    rectAndTransform = (data[partStartPosition + 1] & 255) << 8 | data[partStartPosition + 2] & 255;
                } else {
                    cycle = sprite.partOffsets[partIndex];
                    rectAndTransform = (sprite.data[cycle + 1] & 255) << 8 | sprite.data[cycle + 2] & 255;
                }

                switch (partType) {
                    case 1:
                        Utils.drawSkin(g, sprite.skin, rectAndTransform, xPos, yPos);
                        break;
                    case 2:
                    default:
                        break;
                    case 3:
                        // The nested animation runs on this sprite's elapsed time, delayed by a
                        // big-endian start frame. For example, start frame 4 at frame 6 plus 10
                        // gives 310 against 200, so the nested animation is at its frame 2; it
                        // always loops and draws no shadow.
                        int startFrame = (data[partStartPosition + 5] & 255) << 8 | data[partStartPosition + 6] & 255;
                        int nestedStartTime = startFrame * 50;
                        // The sheet name is a length-prefixed field at offset 7; the animation
                        // name follows it, itself prefixed by one length byte.
                        String sheetName = new String(data, partStartPosition + 8, data[partStartPosition + 7]);
                        int nameOffset = partStartPosition + 7 + data[partStartPosition + 7] + 1;
                        String animName = new String(data, nameOffset + 1, data[nameOffset]);
                        int frameTime = frame * 50;
                        drawByName(g, sheetName, animName, xPos, yPos, frameTime + subFrame, nestedStartTime, true, false);
                        break;
                    case 5:
                        Utils.drawSkin(g, source.skin, rectAndTransform, xPos, yPos);
                }
            }
        }

        return finished;
    }

    /**
     * Reads the track at data[index], a key count followed by the keys, and returns its value at
     * currentFrame. The result is 0 for an empty track, the first key's value before the first
     * key, the last passed key's value after the last key, and a rounded linear blend in between.
     * data[cycleTimeIndex] is the part's cache byte.
     */
    private static int interpolate(byte[] data, int cycleTimeIndex, int index, int currentFrame,
                                   int offsetFrame, boolean loop) {
        int startSearchIndex = 0;
        int cycleSize = loop ? 2 : 1;
        int previousCycleTime = 0;
        int nextCycleTime = 0;
        byte cycleCount = data[index];
        index += 1;
        // Track length in bytes: 2 per key, doubled for the four-byte format; for example, 20 wide
        // keys span 80 bytes after the count.
        int cycleSizeInBytes = cycleCount * 2;
        if (loop) {
            cycleSizeInBytes *= cycleSize;
        }

        int searchEndIndex = cycleSizeInBytes + index;

        // tracks with more than 15 keys cache the last used key in data[cycleTimeIndex]
        if (cycleCount > 15) {
            startSearchIndex = data[cycleTimeIndex] * 2;
            if (loop) {
                startSearchIndex *= cycleSize;
            }

            startSearchIndex += index;
            int cycleTime;
            if (loop) {
                cycleTime = (data[startSearchIndex] & 255) << 8 | data[startSearchIndex + 1] & 255;
            } else {
                cycleTime = data[startSearchIndex];
            }

            // When the current frame lies before the cached key, the search starts again at the
            // first key.
            if (cycleTime > currentFrame) {
                startSearchIndex = index;
            }
        } else {
            startSearchIndex = index;
        }

        int nextCycleTimeIndex = -1;
        int previousCycleTimeIndex = -1;
        int subCycleSize = cycleSize * 2;
        int indexOffsetValue;
        int i;
        int cycleTime;
        if (loop) {
            // Stops at the first key later than currentFrame; each key passed becomes the previous
            // one, so a key exactly at currentFrame counts as previous.
            for (i = startSearchIndex; i < searchEndIndex; i += subCycleSize) {
                cycleTime = (data[i] & 255) << 8 | data[i + 1] & 255;
                if (cycleTime > currentFrame) {
                    nextCycleTime = cycleTime;
                    nextCycleTimeIndex = i;
                    break;
                }

                previousCycleTime = cycleTime;
                previousCycleTimeIndex = i;
            }
        } else {
            for (i = startSearchIndex; i < searchEndIndex; i += subCycleSize) {
                if (data[i] > currentFrame) {
                    nextCycleTime = data[i];
                    nextCycleTimeIndex = i;
                    break;
                }

                previousCycleTimeIndex = i;
            }
        }

        int result;
        if (previousCycleTimeIndex == -1 && nextCycleTimeIndex == -1) {
            return 0;
        } else {
            if (previousCycleTimeIndex != -1 && nextCycleTimeIndex == -1) {
                indexOffsetValue = previousCycleTimeIndex + 2;
                if (loop) {
                    result = Utils.readShortAt(data, indexOffsetValue);
                } else {
                    result = data[previousCycleTimeIndex + 1];
                }

                i = previousCycleTimeIndex;
            } else if (previousCycleTimeIndex == -1 && nextCycleTimeIndex != -1) {
                indexOffsetValue = nextCycleTimeIndex + 2;
                if (loop) {
                    result = Utils.readShortAt(data, indexOffsetValue);
                } else {
                    result = data[nextCycleTimeIndex + 1];
                }

                i = nextCycleTimeIndex;
            } else {
                short nextValue;
                short previousValue;
                if (loop) {
                    previousValue = Utils.readShortAt(data, previousCycleTimeIndex + 2);
                    nextValue = Utils.readShortAt(data, nextCycleTimeIndex + 2);
                } else {
                    // The narrow search does not record times, so the previous key's signed time
                    // is read here.
                    previousCycleTime = data[previousCycleTimeIndex];
                    previousValue = data[previousCycleTimeIndex + 1];
                    nextValue = data[nextCycleTimeIndex + 1];
                }

                // Times are scaled by 50 and subFrame is added to work in time units. Keys at
                // frames 2 (value 10) and 6 (value 30), with frame 3 and subFrame 25, give 75 *
                // 1000 / 200 = 375; times 20 is 7500, plus 10500, over 1000 gives 18.
                currentFrame *= 50;
                previousCycleTime *= 50;
                nextCycleTime *= 50;
                currentFrame += offsetFrame;
                // linear interpolation in fixed point (x1000), rounded
                result = ((currentFrame - previousCycleTime) * 1000 / (nextCycleTime - previousCycleTime) * (nextValue - previousValue) + previousValue * 1000 + 500) / 1000;
                i = previousCycleTimeIndex;
            }

            // The cache stores the key number (byte distance from the track start over the key
            // size) of the previous key, or of the first key when the frame lies before it.
            if (cycleCount > 15) {
                indexOffsetValue = i - index;
                int fill = 2;
                if (loop) {
                    fill <<= 1;
                }

                data[cycleTimeIndex] = (byte) (indexOffsetValue / fill);
            }

            return result;
        }
    }

    /**
     * Returns null when the sheet is not loaded or has no animation of that name; nothing is
     * loaded here.
     */
    public static Sprite find(String spriteName, String animName) {
        Sprite sprite = null;
        Hashtable spriteHashtable;
        if ((spriteHashtable = (Hashtable) sheets.get(spriteName)) != null) {
            sprite = (Sprite) spriteHashtable.get(animName);
        }

        return sprite;
    }

    /**
     * Loads the sheet, then returns the animation as find does.
     */
    public static Sprite get(String spriteName, String animName) {
        // Each call adds one to the sheet's reference count, even when the sheet is already
        // loaded.
        load(spriteName);
        return find(spriteName, animName);
    }

    /**
     * The sheet must already be loaded; nothing is loaded here.
     */
    private static boolean drawByName(Graphics g, String spriteName, String animName, int x, int y,
                                      long currentTime, long spriteStartTime, boolean loop, boolean drawShadow) {
        Hashtable spriteHashtable = (Hashtable) sheets.get(spriteName);
        return draw(g, (Sprite) spriteHashtable.get(animName), x, y, currentTime, spriteStartTime, loop, drawShadow);
    }

    /**
     * Only the first reference reads the stream; later calls just raise the count. A failure while
     * reading is ignored and the count is still stored, so later calls for that name do not read
     * it again while the count stays above 0.
     */
    public static void load(String spriteName) {
        int refCount;
        int oldRefCount = refCount = refCount(spriteName);
        ++refCount;
        if (oldRefCount == 0) {
            DataInputStream stream = Utils.openStream(spriteName);

            try {
                // leading length field is not needed
                Utils.readLength(stream);
                readSheet(stream, spriteName);
                // Sets every new animation's time base to -1 and clears its key caches.
                resetByName(spriteName, -1);
            } catch (Exception e) {
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        // Counts up to 255 survive the round trip through the unsigned read.
        refCounts.put(spriteName, new Byte((byte) refCount));
    }

    /**
     * Reads a skin reference and column, loading the skin when it is not yet known, then an
     * unsigned animation count and, for each animation, its name, last frame, anchor part, format
     * flag and four length-prefixed arrays. An existing table for the name is reused, so
     * animations are added to it, while the sibling array is replaced.
     */
    private static void readSheet(DataInputStream deis, String name) throws IOException {
        Hashtable sheetHashtable;
        if ((sheetHashtable = (Hashtable) sheets.get(name)) == null) {
            sheetHashtable = new Hashtable(30);
        }

        String skinRef = Utils.readString(deis);
        String skinCol = Utils.readString(deis);
        Skin skin;
        if ((skin = Utils.findSkin(skinRef, skinCol)) == null) {
            Utils.loadSkin(skinRef);
            skin = Utils.findSkin(skinRef, skinCol);
        }

        Utils.useSkin(skinRef, skinCol);
        int animCount;
        if ((animCount = deis.readByte()) < 0) {
            animCount += 256;
        }

        Sprite[] siblings = new Sprite[animCount];

        for (int j = 0; j < animCount; ++j) {
            siblings[j] = new Sprite();
            Sprite sprite = siblings[j];
            sprite.siblings = siblings;
            sprite.skin = skin;
            String animName = Utils.readString(deis);
            sheetHashtable.put(animName, sprite);
            sprite.maxFrame = Utils.readShort(deis);
            sprite.currentPart = deis.readByte();
            sprite.loop = deis.readByte() != 0;
            int length;
            sprite.data = new byte[length = Utils.readLength(deis)];

            // read may return fewer bytes than requested, so it repeats until the array is full.
            for (int n = 0; n != length; n += deis.read(sprite.data, n, length - n)) {
            }

            sprite.partOffsets = new short[length = Utils.readLength(deis)];

            for (int n = 0; n < length; ++n) {
                sprite.partOffsets[n] = Utils.readShort(deis);
            }

            sprite.mask = new byte[length = Utils.readLength(deis)];

            for (int n = 0; n != length; n += deis.read(sprite.mask, n, length - n)) {
            }

            sprite.offsets = new short[length = Utils.readLength(deis)];

            for (int n = 0; n < length; ++n) {
                sprite.offsets[n] = Utils.readShort(deis);
            }
        }

        sequences.put(name, siblings);
        sheets.put(name, sheetHashtable);
    }

    private static int refCount(String spriteName) {
        int refCount = 0;
        Byte refCountByte;
        if ((refCountByte = (Byte) refCounts.get(spriteName)) != null) {
            refCount = Utils.toUnsigned(refCountByte.byteValue());
        }

        return refCount;
    }
}
